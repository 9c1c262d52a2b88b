package jp.fendano

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import jp.fendano.api.APIClient
import jp.fendano.util.isWifiConnected
import jp.fendano.util.realSmoothScrollToPosition
import jp.fendano.util.showCircleImage
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

class UserLiveListActivity {
    /**
     * Fetches the live list with a fresh ID token. A failed token task goes to
     * handleFirebaseError, and any exception on the worker thread goes to handleError.
     */
    private inner class LoadDataTokenListener : OnCompleteListener<GetTokenResult> {
        override fun onComplete(task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                // The API call runs off the main thread. Every view change below is posted back
                // with runOnUiThread.
                thread {
                    try {
                        val response = APIClient.fetchUserLiveList(idToken!!)
                        // The response is kept in a field because the item click handler reads it
                        // later. A null body throws here and ends in handleError.
                        apiResult = response.body()!!
                        // When force_update is set, only the update alert runs. Settings, network
                        // checks and the list are all skipped.
                        if (apiResult!!.force_update != null) {
                            // 強制バージョンアップのアラートを表示
                            runOnUiThread(ForceUpdateRunnable(this))
                        } else {
                            // These values are copied before the network test or the 4G alert
                            // runs, so both use this response's values.
                            maxAcceptNetworkQuality = apiResult!!.accept_network_quality
                            minAcceptNetworkQuality = apiResult!!.min_accept_network_quality
                            recommend4Gmessage = apiResult!!.recommend_4g_message
                            isRecommend4G = apiResult!!.is_recommend_4g
                            isRecommend4GeachLive = apiResult!!.is_recommend_4g_each_live
                            enableNetworkTest = apiResult!!.enable_network_test
                            enableNetworkTestBeforeEnterLive = apiResult!!.enable_network_test_before_enter_live
                            // The network test or the 4G alert runs only after both audio and
                            // camera permission are granted.
                            if (isPermitAudio && isPermitCamera) {
                                if (enableNetworkTest) {
                                    networkTest(false)
                                } else {
                                    show4GRecommentAlert()
                                }
                            }
                            runOnUiThread {
                                val userLiveList = apiResult!!.result
                                LiveListAdapter = UserLiveListAdapter(this@UserLiveListActivity, 0, userLiveList, apiResult!!.next_index)
                                val container = findViewById<ListView>(R.id.userLiveListView)
                                container.adapter = LiveListAdapter
                                // apiResult is read when the item is tapped, so position indexes
                                // the list that was last loaded.
                                container.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                    // wifi接続で、4G接続推奨の場合
                                    val isWifi = isWifiConnected(this@UserLiveListActivity)
                                    // The 4G warning needs both Wi-Fi and the per-live flag.
                                    // Otherwise the live opens directly.
                                    if (isWifi && isRecommend4GeachLive) {
                                        // 4G推奨動作
                                        alert (recommend4Gmessage) {
                                            title = "推奨環境は「4G」"
                                            positiveButton("このまま入室", EnterLiveAsIs(position))
                                            // This button only closes the dialog. Switching
                                            // networks is left to the user.
                                            negativeButton("ネットワークを切り替える") { _ ->
                                                // 何もしない
                                            }
                                        }.show()
                                    } else {
                                        // 通常動作
                                        val auction_id = apiResult!!.result[position].auction_id
                                        val start_time = apiResult!!.result[position].start_time
                                        val end_time = apiResult!!.result[position].end_time
                                        moveToVideoView(auction_id, start_time, end_time)
                                    }
                                }
                                // The list scrolls only when the server sends next_index.
                                if (apiResult!!.next_index != null) {
                                    realSmoothScrollToPosition(container, apiResult!!.next_index!!)
                                }
                                // Only an empty result makes the buy link visible. Nothing here
                                // hides it again.
                                if (apiResult!!.result.isEmpty()) {
                                    // 購入リンクを表示する
                                    val buyButton: TextView = findViewById(R.id.buttonLiveBuy)
                                    buyButton.visibility = View.VISIBLE
                                }
                            }
                        }
                    } catch (e: Exception) {
                        handleError(e)
                    }
                }
            } else {
                handleFirebaseError(task.exception)
            }
        }
    }

    private inner class LoadUserInfoTokenListener : OnCompleteListener<GetTokenResult> {
        override fun onComplete(task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                thread {
                    try {
                        val userInfo = APIClient.fetchUserInfoList(idToken!!).body()!!
                        if (userInfo.force_update != null) {
                            // 強制バージョンアップのアラートを表示
                            runOnUiThread {
                                // When force_update is set, message, title and url must all be
                                // present. Otherwise `!!` throws inside this UI callback.
                                alert (userInfo.message!!) {
                                    title = userInfo.title!!
                                    positiveButton("OK") { _ ->
                                        val uri = Uri.parse(userInfo.url!!)
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        // NEW_TASK opens the URL in its own task, apart from this
                                        // activity.
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }
                                }.show()
                            }
                        } else {
                            runOnUiThread {
                                val navigationView = findViewById<NavigationView>(R.id.nav_view)
                                val headerView = navigationView.getHeaderView(0)
                                val userName = headerView.findViewById<TextView>(R.id.userNameTextView)
                                val userPoint = headerView.findViewById<TextView>(R.id.userPointTextView)
                                val userImage = headerView.findViewById<ImageView>(R.id.userImageView)
                                userName.text = userInfo.result.name
                                // A point value of 120 is shown as "120 pt".
                                userPoint.text = "${userInfo.result.point} pt"
                                showCircleImage(userInfo.result.image, userImage)
                            }
                        }
                    } catch (e: Exception) {
                        handleError(e)
                    }
                }
            } else {
                handleFirebaseError(task.exception)
            }
        }
    }

    /**
     * Shows the progress dialog before the network test starts again, so the dialog is visible
     * during the test.
     */
    private class RetryNetworkTest(private val host: LastmileQualityHandler) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            host.host.host.host.showProgressDialog()
            host.host.host.host.networkTest(false)
        }
    }

    /**
     * Shared stateless handler for buttons that only close the dialog.
     */
    private object DismissNoOp : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {}
    }
}
