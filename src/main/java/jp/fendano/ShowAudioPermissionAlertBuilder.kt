/*
 * Sets the notice title and an OK button. The button's listener keeps this builder so it can reach
 * the activity and request audio permission.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class ShowAudioPermissionAlertBuilder(val activity : CastLiveListViewActivity) : (AlertBuilder<DialogInterface>)->Unit
{
    override fun invoke(builder: AlertBuilder<DialogInterface>)
    {
        builder.title = "お知らせ"
        builder.positiveButton("OK", ShowAudioPermissionOkListener(this))
    }
}
