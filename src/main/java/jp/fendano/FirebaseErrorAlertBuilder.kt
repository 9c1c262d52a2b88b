/*
 * Fills in an Anko alert as an error dialog whose OK button calls signOut on the activity's auth,
 * then destroyAgora, then starts the supplied login intent.
 */
package jp.fendano

import android.content.DialogInterface
import android.content.Intent
import org.jetbrains.anko.AlertBuilder

class FirebaseErrorAlertBuilder(private val activity: UserLiveListActivity, private val loginIntent: Intent): (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "エラー"
        builder.positiveButton("OK") {
            activity.auth.signOut()
            activity.destroyAgora()
            activity.startActivity(loginIntent)
        }
    }
}
