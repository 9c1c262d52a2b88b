/*
 * Sets a fixed 4G title on an alert whose OK button only closes it.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

object UserLiveListActivityRecommend4GAlert : ((AlertBuilder<DialogInterface>) -> Unit) {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.title = "推奨環境は「4G」"
        alert.positiveButton("OK") { }
    }
}
