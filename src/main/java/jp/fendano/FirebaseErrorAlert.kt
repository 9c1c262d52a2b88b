/*
 * Sets up an error alert for CastLiveListViewActivity whose OK button calls auth.signOut(),
 * releases Agora and opens the given login Intent; the caller builds and shows the alert.
 */
package jp.fendano

import android.content.DialogInterface
import android.content.Intent
import org.jetbrains.anko.AlertBuilder

class FirebaseErrorAlert(private val activity: CastLiveListViewActivity, private val loginIntent: Intent) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.apply {
            // タイトルを設定
            title = "エラー"
            // ボタンを作成
            positiveButton("OK") {
                activity.apply {
                    auth.signOut()
                    destroyAgora()
                    startActivity(loginIntent)
                }
            }
        }
    }
}
