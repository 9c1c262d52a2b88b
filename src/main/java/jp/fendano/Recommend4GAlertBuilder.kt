/*
 * Sets the recommended-environment title and an OK button, which is handled by Recommend4GAlertOk.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

object Recommend4GAlertBuilder : (AlertBuilder<DialogInterface>)->Unit
{
    override fun invoke(builder: AlertBuilder<DialogInterface>)
    {
        builder.title = "推奨環境は「4G」"
        builder.positiveButton("OK", Recommend4GAlertOk)
    }
}
