/*
 * Dialog setup that adds a single OK button whose click does nothing more.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object ActivityResultAlert : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("OK") {}
    }
}
