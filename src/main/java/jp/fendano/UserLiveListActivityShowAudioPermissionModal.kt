/*
 * Builds the audio permission notice: tapping OK requests RECORD_AUDIO through rxPermissions, and
 * if it is denied, showAudioPermissionModal is called again with true.
 */
package jp.fendano

import android.Manifest
import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class UserLiveListActivityShowAudioPermissionModal(private val activity: UserLiveListActivity) : ((AlertBuilder<DialogInterface>) -> Unit) {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.title = "お知らせ"
        alert.positiveButton("OK") {
            activity.rxPermissions.request(Manifest.permission.RECORD_AUDIO).subscribe { result ->
                if (!result) {
                    activity.showAudioPermissionModal(true)
                }
            }
        }
    }

}
