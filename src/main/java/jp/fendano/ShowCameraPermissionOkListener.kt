/*
 * When OK is pressed, asks for CAMERA through the activity's rxPermissions and subscribes to the
 * answer.
 */
package jp.fendano

import android.Manifest
import android.content.DialogInterface

import io.reactivex.functions.Consumer

class ShowCameraPermissionOkListener(val builder : ShowCameraPermissionAlertBuilder) : (DialogInterface)->Unit
{
    override fun invoke(dialog: DialogInterface)
    {
        builder.activity.rxPermissions
                .request(Manifest.permission.CAMERA)
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(granted: Boolean?) {
                        // If permission is denied, showCameraPermissionModal is called again with
                        // true. If it is granted, nothing more happens. A null answer would throw
                        // here.
                        if(!granted!!)
                        {
                            builder.activity.showCameraPermissionModal(true)
                        }
                    }
                })
    }
}
