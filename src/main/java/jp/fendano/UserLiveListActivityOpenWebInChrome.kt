/*
 * Builds a confirmation alert for opening url: OK sends a VIEW intent aimed explicitly at the
 * Chrome main activity, and the neutral button just closes the alert.
 */
package jp.fendano

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import org.jetbrains.anko.AlertBuilder

class UserLiveListActivityOpenWebInChrome(private val activity: UserLiveListActivity, private val titleText: String?, private val url: String) : ((AlertBuilder<DialogInterface>) -> Unit) {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.title = titleText!!
        alert.positiveButton("OK") {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main")
            // The new-task flag starts the browser in its own task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
        alert.neutralPressed("キャンセル") { }
    }

}
