package jp.fendano

import android.Manifest
import android.content.DialogInterface

import io.reactivex.functions.Consumer

class ShowCameraPermissionOkListener(val outer : ShowCameraPermissionAlertBuilder) : (DialogInterface)->Unit
{
    override fun invoke(dialog: DialogInterface)
    {
        outer.outer.rxPermissions
                .request(Manifest.permission.CAMERA)
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(granted: Boolean?) {
                        // Only a denial acts. It calls showCameraPermissionModal with true, unlike
                        // the false passed from the combined notice.
                        if(!granted!!)
                        {
                            outer.outer.showCameraPermissionModal(true)
                        }
                    }
                })
    }
}
