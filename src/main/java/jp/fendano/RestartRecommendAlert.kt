/*
 * Dialog setup that sets a title naming 4G and adds one OK button with no action.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object RestartRecommendAlert : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "推奨環境は「4G」"
        builder.positiveButton("OK") {}
    }
}
