/*
 * Builds a logout confirmation dialog for the user live list screen. Pressing OK signs out through
 * the injected callback, calls the activity's destroyAgora, then starts the login intent; cancel
 * does nothing.
 */
package jp.fendano

import android.content.DialogInterface
import android.content.Intent
import org.jetbrains.anko.AlertBuilder

class LogoutConfirmAlert(
        private val activity: UserLiveListActivity,
        private val loginIntent: Intent,
        // Signs out of the activity's auth instance, which is private to the activity
        private val signOut: () -> Unit
) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "確認"
        builder.positiveButton("OK") {
            // Sign-out runs before the login intent starts.
            signOut()
            activity.destroyAgora()
            activity.startActivity(loginIntent)
        }
        builder.neutralPressed("キャンセル") {}
    }
}
