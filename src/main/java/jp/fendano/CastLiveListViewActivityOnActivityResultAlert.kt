/*
 * Applied to an Anko alert builder, it only adds an OK button with an empty click handler and sets
 * no title.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object CastLiveListViewActivityOnActivityResultAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(alert: AlertBuilder<out DialogInterface>) = alert.run{
        positiveButton("OK") {

        }
    }
}
