/*
 * Applied to an Anko alert builder, it sets a fixed title and adds an OK button with an empty
 * click handler.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object CastLiveListViewActivityMoveToVideoViewAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override operator fun invoke(alert: AlertBuilder<out DialogInterface>) = alert.run{
        title = "お知らせ"
        positiveButton("OK") {

        }
    }
}
