/*
 * Same setup as MoveToVideoViewAlert: the notice title plus an OK button whose click does nothing
 * else.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object MoveToVideoViewNoticeAlert : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "お知らせ"
        builder.positiveButton("OK") {}
    }
}
