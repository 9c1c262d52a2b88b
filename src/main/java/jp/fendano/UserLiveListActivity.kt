/*
 * Shows the signed-in user's list of lives and controls entry to each one. On creation it checks
 * microphone and camera permissions, then requests two fresh Firebase ID tokens. One token feeds
 * the live-list fetch, which copies server settings into the activity's fields and fills the list;
 * the other fills the navigation header. Network calls run on plain background threads, and view
 * changes are posted back with runOnUiThread. A row tap goes through the time-window check in
 * moveToVideoView, then an optional Agora last-mile probe, then enterLiveRoom; the video screen's
 * result reloads the list.
 */
package jp.fendano

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.tbruyelle.rxpermissions2.RxPermissions
import io.agora.rtc.RtcEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import jp.fendano.api.APIClient
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.services.BaseActivity
import jp.fendano.util.WithLIVEHost
import jp.fendano.util.isWifiConnected
import jp.fendano.util.realSmoothScrollToPosition
import jp.fendano.util.showCircleImage
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

class UserLiveListActivity : BaseActivity() {
    lateinit var auth: FirebaseAuth
    lateinit var rxPermissions: RxPermissions
    /**
     * Last live-list response; row taps index into its result list by position, so it must match
     * what the adapter shows.
     */
    var apiResult: LiveMineApiResponse? = null
    var liveListAdapter: UserLiveListAdapter? = null
    /**
     * Copied from the live-list response before the list is built, as are the settings fields
     * below.
     */
    var maxAcceptNetworkQuality = 0
    var minAcceptNetworkQuality = 0
    var recommend4Gmessage = ""
    /**
     * isRecommend4G drives the single alert after loading and on restart, while
     * isRecommend4GeachLive is checked again on every row tap.
     */
    var isRecommend4G = false
    var isRecommend4GeachLive = false
    /**
     * enableNetworkTest runs a probe right after loading, and enableNetworkTestBeforeEnterLive
     * runs one after each accepted row tap.
     */
    var enableNetworkTest = false
    var enableNetworkTestBeforeEnterLive = false
    var isPermitAudio = false
    var isPermitCamera = false
    /**
     * Set to true only by a probe started after loading, which separates it from the probe that
     * runs before entering a live.
     */
    var inProgressNetworkTest = false
    /**
     * Reset to zero at the start of every probe.
     */
    var agoraQuorityCheckCount = 0
    /**
     * Created on demand by networkTest and released by destroyAgora, which nulls it so the next
     * probe builds a new engine.
     */
    var mRtcEngine: RtcEngine? = null
    /**
     * Set by moveToVideoView just before a pre-entry probe, so the chosen live is known once the
     * probe finishes.
     */
    var liveId: String? = null
    /**
     * onActivityResult reacts only to results carrying this code.
     */
    val videoRequestCode = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_live_list)
        supportActionBar!!.title = "LIVE一覧"
        auth = FirebaseAuth.getInstance()
        rxPermissions = RxPermissions(this)

        // Both permissions are needed in a live; a missing one gets its notice first.
        isPermitAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        isPermitCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        // A single alert covers either missing permission, and PermissionModalSetup receives both
        // flags to tell which ones are missing.
        if (!isPermitAudio || !isPermitCamera) {
            alert("LIVEに参加するには、マイクとカメラへのアクセスを許可してください。", null, PermissionModalSetup(this, isPermitAudio, isPermitCamera)).show()
        }

        findViewById<TextView>(R.id.buttonLiveBuy).setOnClickListener {
            openWebInChrome(WithLIVEHost, "Chromeアプリに移動します")
        }
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener { item ->
            if (item.itemId == R.id.nav_logout) {
                alert("ログアウトしますか？", null, LogoutConfirmAlert(this, Intent(this, LoginActivity::class.java)) { auth.signOut() }).show()
            }
            true
        }

        // Each token is forced to refresh, and the two requests run independently, so the list and
        // the header may finish loading in either order.
        auth.currentUser!!.getIdToken(true).addOnCompleteListener(LoadDataTokenListener())
        auth.currentUser!!.getIdToken(true).addOnCompleteListener(LoadUserInfoTokenListener())
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the user comes back to this screen, for example after leaving to switch
        // networks; if the device is still on Wi-Fi, the recommendation shows again.
        if (isRecommend4G && isWifiConnected()) {
            alert(recommend4Gmessage, null, RestartRecommendAlert).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result from the video screen reloads the list behind a progress dialog, and an
        // "exit" LEAVE_STATUS also tells the user the cast ended the live.
        if (requestCode == videoRequestCode) {
            if (data?.getStringExtra("LEAVE_STATUS") == "exit") {
                alert("キャストによりLIVEが終了されました。", null, ActivityResultAlert).show()
            }
            showProgressDialog()
            auth.currentUser!!.getIdToken(true).addOnCompleteListener(UserLiveListActivityReLoadDataListener(this))
        }
    }

    fun showAudioPermissionModal(isDenied: Boolean) {
        // isDenied picks the wording: a refusal message or a plain request.
        val message = if (isDenied) "マイクへのアクセスが拒否されました。LIVEに参加するには許可が必要です。" else "マイクへのアクセスを許可してください。"
        alert(message, null, UserLiveListActivityShowAudioPermissionModal(this)).show()
    }

    fun showCameraPermissionModal(isDenied: Boolean) {
        val message = if (isDenied) "カメラへのアクセスが拒否されました。LIVEに参加するには許可が必要です。" else "カメラへのアクセスを許可してください。"
        alert(message, null, UserLiveListActivityShowCameraPermissionModal(this)).show()
    }

    /**
     * The last-mile probe; the handler reports the result. With isBeforeEnterLive the result
     * decides whether the live in liveId is entered.
     */
    fun networkTest(isBeforeEnterLive: Boolean) {
        // The flag is set before the engine starts testing, so the event handler sees the right
        // value from the first report.
        inProgressNetworkTest = !isBeforeEnterLive
        agoraQuorityCheckCount = 0
        // The engine is reused across probes and created only when none exists.
        if (mRtcEngine == null) {
            mRtcEngine = RtcEngine.create(baseContext, "YOUR_AGORA_APP_ID", UserLiveListRtcEventHandler(this))
        }
        mRtcEngine!!.enableLastmileTest()
    }

    fun show4GRecommentAlert() {
        // Does nothing unless the server turned the recommendation on.
        if (!isRecommend4G) {
            return
        }
        // The alert is posted to the UI thread because the caller may be a background thread.
        // Wi-Fi users get the recommendation alert, and others get the read-notice variant of the
        // same message.
        runOnUiThread {
            if (isWifiConnected()) {
                alert(recommend4Gmessage, null, UserLiveListActivityRecommend4GAlert).show()
            } else {
                alert(recommend4Gmessage, null, UserLiveListActivityReadNoticeAlert).show()
            }
        }
    }

    internal val networkUnstableMessage: String
        get() = if (isWifiConnected()) "「4G」に切り替えて、もう一度お試しください。" else "「Wi-Fi」に切り替えて、もう一度お試しください。"

    fun handleNetworkError(params: Map<String, Any>) {
        // The log upload runs on a new thread so the caller is not blocked, and params is passed
        // on unchanged.
        thread(block = NetworkLogTask(params))
    }

    fun destroyAgora() {
        if (mRtcEngine != null) {
            // RtcEngine.destroy is static and releases the engine, and clearing the field lets
            // networkTest create a new one later.
            RtcEngine.destroy()
            mRtcEngine = null
        }
    }

    /**
     * An ended live and one that opens later get a notice; entry opens five minutes before the
     * start.
     */
    fun moveToVideoView(liveId: String, startTime: String, endTime: String) {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Times are read as Tokyo wall-clock time whatever the device zone is.
        df.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        val now = Date()
        // The ended check comes first, so an ended live always gets the ended message rather than
        // the early notice.
        if (now.after(df.parse(endTime))) {
            alert("このLIVEは終了しました。", null, MoveToVideoViewAlert).show()
            return
        }
        // 5 * 60 * 1000 = 300000 ms. For a 20:00:00 start, a tap at 19:54:59 gets the notice,
        // while a tap at 19:55:00 goes on.
        if (now.time < df.parse(startTime).time - 5 * 60 * 1000) {
            alert("入室できるのはLIVE開始5分前からです。", null, MoveToVideoViewNoticeAlert).show()
            return
        }
        this.liveId = liveId
        // The progress dialog opened here is hidden by handleError or handleFirebaseError if a
        // later step fails.
        showProgressDialog()
        if (enableNetworkTestBeforeEnterLive) {
            networkTest(true)
        } else {
            enterLiveRoom(liveId)
        }
    }

    fun enterLiveRoom(liveId: String, isLowVideoQuality: Boolean = false) {
        // Every entry attempt takes a fresh token, and isLowVideoQuality defaults to false unless
        // a caller passes it.
        auth.currentUser!!.getIdToken(true).addOnCompleteListener(UserEnterLiveRoomListener(this, liveId, isLowVideoQuality))
    }

    fun openWebInChrome(url: String, title: String?) {
        // Posted to the UI thread so any thread can call it; the alert shows the url as its
        // message and hands title and url to the builder.
        runOnUiThread {
            alert(url, null, UserLiveListActivityOpenWebInChrome(this, title, url)).show()
        }
    }

    fun handleError(error: Exception?) {
        println("handleError: $error")
        runOnUiThread {
            // The progress dialog is hidden before the alert, so one opened by a tap or a reload
            // does not stay on screen.
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。", null, HandleErrorAlertBuilder).show()
        }
    }

    fun handleFirebaseError(error: Exception?) {
        println("handleFirebaseError: $error")
        runOnUiThread {
            hideProgressDialog()
            // Unlike handleError, this builder is given an intent for the login screen.
            alert("認証エラーが発生しました。再度ログインしてください。", null, FirebaseErrorAlertBuilder(this, Intent(this, LoginActivity::class.java))).show()
        }
    }

    /**
     * Fetches the live list with the token. A non-null force_update stops there, so no settings
     * are copied and the list is not built. Otherwise the settings are stored before any probe or
     * alert reads them.
     */
    private inner class LoadDataTokenListener : OnCompleteListener<GetTokenResult> {
        override fun onComplete(task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                thread {
                    try {
                        // A blocking call on the worker thread; a null token or body throws here
                        // and ends in handleError.
                        val response = APIClient.fetchUserLiveList(idToken!!)
                        apiResult = response.body()!!
                        if (apiResult!!.force_update != null) {
                            // 強制バージョンアップのアラートを表示
                            runOnUiThread(LoadDataErrorRunnable(this@UserLiveListActivity))
                        } else {
                            maxAcceptNetworkQuality = apiResult!!.accept_network_quality
                            minAcceptNetworkQuality = apiResult!!.min_accept_network_quality
                            recommend4Gmessage = apiResult!!.recommend_4g_message
                            isRecommend4G = apiResult!!.is_recommend_4g
                            isRecommend4GeachLive = apiResult!!.is_recommend_4g_each_live
                            enableNetworkTest = apiResult!!.enable_network_test
                            enableNetworkTestBeforeEnterLive = apiResult!!.enable_network_test_before_enter_live
                            // The probe or alert runs only if both permissions were granted when
                            // onCreate checked them.
                            if (isPermitAudio && isPermitCamera) {
                                if (enableNetworkTest) {
                                    networkTest(false)
                                } else {
                                    show4GRecommentAlert()
                                }
                            }
                            runOnUiThread {
                                val userLiveList = apiResult!!.result
                                // The adapter is built on the UI thread from the same response
                                // that row taps read later.
                                liveListAdapter = UserLiveListAdapter(this@UserLiveListActivity, 0, userLiveList, apiResult!!.next_index)
                                val container = findViewById<ListView>(R.id.userLiveListView)
                                container.adapter = liveListAdapter
                                // The list position is used directly as an index into
                                // apiResult.result.
                                container.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                    // wifi接続で、4G接続推奨の場合
                                    val isWifi = isWifiConnected(this@UserLiveListActivity)
                                    // On Wi-Fi with per-live recommendation on, entry waits for
                                    // "このまま入室", and the other button only closes the alert.
                                    if (isWifi && isRecommend4GeachLive) {
                                        // 4G推奨動作
                                        alert (recommend4Gmessage) {
                                            title = "推奨環境は「4G」"
                                            positiveButton("このまま入室", LoadDataVideoViewListener(this@UserLiveListActivity, position))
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
                                // Scrolls to the server-given next_index when one is present.
                                if (apiResult!!.next_index != null) {
                                    container.realSmoothScrollToPosition(apiResult!!.next_index!!)
                                }
                                // With no lives, the purchase button is shown; it opens
                                // WithLIVEHost via openWebInChrome.
                                if (apiResult!!.result.isEmpty()) {
                                    // 購入リンクを表示する
                                    val buyButton: TextView = findViewById(R.id.buttonLiveBuy)
                                    buyButton.visibility = View.VISIBLE
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure in the fetch or the parsing, including a failed !!, ends in
                        // the generic error alert.
                        handleError(e)
                    }
                }
            } else {
                handleFirebaseError(task.exception)
            }
        }
    }

    /**
     * Fills the navigation header with the user's name, points and image, unless the server
     * demands an update.
     */
    private inner class LoadUserInfoTokenListener : OnCompleteListener<GetTokenResult> {
        override fun onComplete(task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                thread {
                    try {
                        val userInfo = APIClient.fetchUserInfoList(idToken!!).body()!!
                        // Force update shows a dialog whose OK opens userInfo.url in a new task,
                        // and the header stays unfilled.
                        if (userInfo.force_update != null) {
                            // 強制バージョンアップのアラートを表示
                            runOnUiThread {
                                alert (userInfo.message!!) {
                                    title = userInfo.title!!
                                    positiveButton("OK") { _ ->
                                        val uri = Uri.parse(userInfo.url!!)
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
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
                                // The points get a " pt" suffix, so 1200 shows as "1200 pt".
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
     * Dialog callback that shows progress and reruns the post-load kind of probe, which sets
     * inProgressNetworkTest to true.
     */
    internal class RetryNetworkTest(private val host: UserLiveListActivity) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            host.showProgressDialog()
            host.networkTest(false)
        }
    }

    /**
     * Dialog callback for buttons that only dismiss.
     */
    internal object DismissNoOp : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {}
    }
}
