package jp.fendano

import android.content.DialogInterface

class ShowPermissionOkListener(val outer : ShowPermissionAlertBuilder) : (DialogInterface)->Unit
{
    override fun invoke(dialog: DialogInterface)
    {
        // Audio is checked before camera. When both are missing, both modals are opened one after
        // the other.
        if(!outer.isPermitAudio)
        {
            outer.outer.showAudioPermissionModal(false)
        }

        if(!outer.isPermitCamera)
        {
            outer.outer.showCameraPermissionModal(false)
        }
    }
}
