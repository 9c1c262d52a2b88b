/*
 * Fills an alert with a fixed title and an OK button that only closes it.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

object UserLiveListActivityReadNoticeAlert : ((AlertBuilder<DialogInterface>) -> Unit) {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.title = "必ずお読みください"
        alert.positiveButton("OK") { }
    }
}
