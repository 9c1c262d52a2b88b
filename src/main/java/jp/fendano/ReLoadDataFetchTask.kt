/*
 * Runs on the background thread started by ReLoadDataTokenListener. It fetches the "payed" live
 * list with the ID token and stores the response body on the activity. If force_update is set, the
 * UI thread shows the force-update alert; otherwise the adapter is refilled and the progress
 * dialog hidden. A null token or body throws, and, like any other exception, goes to handleError.
 */
package jp.fendano

import jp.fendano.api.APIClient

class ReLoadDataFetchTask(val listener : ReLoadDataTokenListener, val idToken : String?) : ()->Unit
{
    override fun invoke()
    {
        try
        {
            val status = APIClient.fetchCastLiveList(idToken!!, "payed")
            listener.activity.apiResult = status.body()!!

            if(listener.activity.apiResult!!.force_update != null)
            {
                // Passing this task lets the runnable and its alert reach the stored apiResult
                // through listener.activity.
                listener.activity.runOnUiThread(ReLoadDataForceUpdateRunnable(this))
            }
            else
            {
                //loaded data
                listener.activity.runOnUiThread(object : Runnable {
                    override fun run()
                    {
                        // The adapter is touched only here, inside runOnUiThread, because Android
                        // views must be updated on the main thread.
                        listener.activity.liveListAdapter!!.updateItems(
                                listener.activity.apiResult!!.result,
                                listener.activity.apiResult!!.next_index
                        )

                        listener.activity.hideProgressDialog()
                    }
                })
            }
        }
        catch(ex: Exception)
        {
            listener.activity.handleError(ex)
        }
    }
}
