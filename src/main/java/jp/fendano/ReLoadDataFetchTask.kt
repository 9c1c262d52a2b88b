package jp.fendano

import jp.fendano.api.APIClient

/**
 * Runs on a worker thread, so every UI change is posted with runOnUiThread.
 */
class ReLoadDataFetchTask(val outer : ReLoadDataTokenListener, val idToken : String?) : ()->Unit
{
    override fun invoke()
    {
        try
        {
            // A null token or null body throws here and goes to handleError, like any network
            // failure.
            val status = APIClient.fetchCastLiveList(idToken!!, "payed")
            outer.outer.apiResult = status.body()!!

            // A non-null force_update skips the list update, and the progress dialog is not
            // hidden.
            if(outer.outer.apiResult!!.force_update != null)
            {
                outer.outer.runOnUiThread(ReLoadDataForceUpdateRunnable(this))
            }
            else
            {
                //loaded data
                outer.outer.runOnUiThread(object : Runnable {
                    override fun run()
                    {
                        outer.outer.LiveListAdapter!!.updateItems(
                                outer.outer.apiResult!!.result,
                                outer.outer.apiResult!!.next_index
                        )

                        outer.outer.hideProgressDialog()
                    }
                })
            }
        }
        catch(ex: Exception)
        {
            outer.outer.handleError(ex)
        }
    }
}
