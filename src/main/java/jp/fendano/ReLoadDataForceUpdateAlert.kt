/*
 * Sets up the force-update dialog shown by ReLoadDataForceUpdateRunnable. Its title comes from the
 * stored API result. Its OK button opens the result's url with ACTION_VIEW.
 */
package jp.fendano

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import org.jetbrains.anko.AlertBuilder

class ReLoadDataForceUpdateAlert(val runnable : ReLoadDataForceUpdateRunnable) : (AlertBuilder<DialogInterface>)->Unit
{
    override fun invoke(builder: AlertBuilder<DialogInterface>)
    {
        builder.title = runnable.task.listener.activity.apiResult!!.title!!
        builder.positiveButton("OK", object : (DialogInterface) -> Unit
        {
            override fun invoke(dialog: DialogInterface)
            {
                // title and url are read with !!, so a force_update response lacking either throws
                // when the dialog is built or when OK is pressed.
                val url = Uri.parse(runnable.task.listener.activity.apiResult!!.url!!)
                val intent = Intent(Intent.ACTION_VIEW, url)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                runnable.task.listener.activity.startActivity(intent)
            }
        })
    }
}
