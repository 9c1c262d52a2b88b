/*
 * On OK, opens the permission modal, with false, for each permission not yet granted.
 */
package jp.fendano

import android.content.DialogInterface

class ShowPermissionOkListener(val builder : ShowPermissionAlertBuilder) : (DialogInterface)->Unit
{
    override fun invoke(dialog: DialogInterface)
    {
        if(!builder.isPermitAudio)
        {
            builder.activity.showAudioPermissionModal(false)
        }

        // This check does not depend on the audio branch. When neither permission is granted, one
        // press opens both modals, audio first.
        if(!builder.isPermitCamera)
        {
            builder.activity.showCameraPermissionModal(false)
        }
    }
}
