/*
 * Sets only the alert's title and an OK button, which is handled by ReadNoticeAlertOk.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

object ReadNoticeAlertBuilder : (AlertBuilder<DialogInterface>)->Unit
{
    override fun invoke(builder: AlertBuilder<DialogInterface>)
    {
        builder.title = "必ずお読みください"
        builder.positiveButton("OK", ReadNoticeAlertOk)
    }
}
