/*
 * Handles the result of a Firebase ID-token request for the cast's live list screen. When the
 * token arrives, a background thread fetches the "payed" live list with that token and stores the
 * response on the activity. If the response has a forced-update value, only the forced-update
 * message runner is posted. Otherwise the activity gets the network-quality range and the 4G and
 * network-test settings from the response, may start a test or the 4G alert, and then gets the
 * list runner posted. Token failures go to handleFirebaseError, and exceptions in the background
 * work go to handleError.
 */
package jp.fendano

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import jp.fendano.api.APIClient
import jp.fendano.response.LiveMineApiResponse
import retrofit2.Response
import kotlin.concurrent.thread

class CastLiveListViewActivityLoadDataListener(private val activity: CastLiveListViewActivity) : OnCompleteListener<GetTokenResult> {
    override fun onComplete(task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            val idToken: String? = task.result!!.token

            // The API call blocks, so it runs on a new thread, and its UI steps are posted through
            // runOnUiThread.
            thread{
                try {
                    val response: Response<LiveMineApiResponse> = APIClient.fetchCastLiveList(idToken!!,"payed")
                    activity.apiResult = response.body()!!
                    if(activity.apiResult!!.force_update!=null){
                        //強制アップデートが必要な場合
                        activity.runOnUiThread(LoadDataMessageRunner(activity))
                    }else{
                        // These fields are set before networkTest runs because the quality handler
                        // compares each report against the min and max copied here.
                        activity.maxAcceptNetworkQuality=activity.apiResult!!.accept_network_quality
                        activity.minAcceptNetworkQuality=activity.apiResult!!.min_accept_network_quality
                        activity.recommend4Gmessage=activity.apiResult!!.recommend_4g_message
                        activity.isRecommend4G=activity.apiResult!!.is_recommend_4g
                        activity.isRecommend4GeachLive=activity.apiResult!!.is_recommend_4g_each_live
                        activity.enableNetworkTest=activity.apiResult!!.enable_network_test
                        activity.enableNetworkTestBeforeEnterLive=activity.apiResult!!.enable_network_test_before_enter_live

                        // The test or the 4G alert starts only when both audio and camera are
                        // permitted, but the list runner is posted either way.
                        if(activity.isPermitAudio && activity.isPermitCamera){
                            if (activity.enableNetworkTest) {
                                activity.networkTest(false)
                            } else {
                                activity.show4GRecommentAlert()
                            }
                        }
                        activity.runOnUiThread(LoadDataListRunner(activity))
                    }
                } catch (error: Exception) {
                    // A null token, a null body or a failed request throws inside the thread and
                    // ends up here.
                    activity.handleError(error)
                }
            }
        } else {
            activity.handleFirebaseError(task.exception)
        }
    }
}
