/*
 * Configures an Anko alert when passed as its builder lambda, giving it a connection-error title
 * and an OK button that finishes the GroupVideoViewActivity.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class ConnectionErrorAlert(
    private val activity: GroupVideoViewActivity
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.title = "接続エラー"
        alert
            .positiveButton("OK") {
                activity.finish()
            }
    }
}
