package jp.fendano

import org.jetbrains.anko.alert

class ReLoadDataForceUpdateRunnable(val outer : ReLoadDataFetchTask) : Runnable
{
    override fun run()
    {
        // Message, title and url must all be non-null, or this throws on the UI thread.
        outer.outer.outer.alert(outer.outer.outer.apiResult!!.message!!, null, ReLoadDataForceUpdateAlert(this)).show()
    }
}
