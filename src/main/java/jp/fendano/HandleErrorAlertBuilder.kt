/*
 * Stateless singleton that fills in an Anko alert with an error title and an OK button whose
 * handler is empty.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object HandleErrorAlertBuilder: (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "エラー"
        builder.positiveButton("OK") {}
    }
}
