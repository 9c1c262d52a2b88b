/*
 * Sets the same title text as Recommend4GAlertBuilder and an OK button handled by RestartAlertOk.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

object RestartAlertBuilder : (AlertBuilder<DialogInterface>)->Unit
{
    override fun invoke(builder: AlertBuilder<DialogInterface>)
    {
        builder.title = "推奨環境は「4G」"
        builder.positiveButton("OK", RestartAlertOk)
    }
}
