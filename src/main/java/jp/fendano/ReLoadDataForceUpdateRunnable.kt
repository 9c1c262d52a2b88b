/*
 * Runs on the UI thread to show the force-update alert, using the stored result's message as its
 * text.
 */
package jp.fendano

import org.jetbrains.anko.alert

class ReLoadDataForceUpdateRunnable(val task : ReLoadDataFetchTask) : Runnable
{
    override fun run()
    {
        task.listener.activity.alert(task.listener.activity.apiResult!!.message!!, null, ReLoadDataForceUpdateAlert(this)).show()
    }
}
