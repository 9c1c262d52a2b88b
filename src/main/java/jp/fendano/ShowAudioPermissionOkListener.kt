/*
 * When OK is pressed, asks for RECORD_AUDIO through the activity's rxPermissions and subscribes to
 * the answer.
 */
package jp.fendano

import android.Manifest
import android.content.DialogInterface

import io.reactivex.functions.Consumer

class ShowAudioPermissionOkListener(val builder : ShowAudioPermissionAlertBuilder) : (DialogInterface)->Unit
{
    override fun invoke(dialog: DialogInterface)
    {
        builder.activity.rxPermissions
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(granted: Boolean?) {
                        // If permission is denied, showAudioPermissionModal is called again with
                        // true. If it is granted, nothing more happens. A null answer would throw
                        // here.
                        if(!granted!!)
                        {
                            builder.activity.showAudioPermissionModal(true)
                        }
                    }
                })
    }
}
