/*
 * Sets up an Anko alert builder as a plain error dialog: a fixed title and an OK button that only
 * closes it.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object ErrorAlertSetup : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.apply {
            // タイトルを設定
            title = "エラー"
            // ボタンを作成
            positiveButton("OK"){}
        }
    }
}
