/*
 * Records whether audio and camera are already permitted and sets the notice title and OK button.
 * ShowPermissionOkListener reads both flags back through this builder.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class ShowPermissionAlertBuilder(
        val activity : CastLiveListViewActivity,
        val isPermitAudio : Boolean,
        val isPermitCamera : Boolean) : (AlertBuilder<DialogInterface>)->Unit
{
    override fun invoke(builder: AlertBuilder<DialogInterface>)
    {
        builder.title = "お知らせ"
        builder.positiveButton("OK", ShowPermissionOkListener(this))
    }
}
