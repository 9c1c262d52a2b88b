/*
 * When the dialog is confirmed, shows the audio notice and then the camera notice, each only if
 * the parent marks it as not granted.
 */
package jp.fendano

import android.content.DialogInterface

internal class UserLiveListActivityShowPermissionModalConfirm(private val parent: PermissionModalSetup) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        if (!parent.isPermitAudio) {
            parent.activity.showAudioPermissionModal(false)
        }
        if (!parent.isPermitCamera) {
            parent.activity.showCameraPermissionModal(false)
        }
    }
}
