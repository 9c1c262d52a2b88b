/*
 * Shows the cast's sold lives and decides when the cast may enter one. onCreate checks the
 * microphone and camera permissions, then refreshes the Firebase ID token. The load listener
 * fetches the list on a worker thread and copies the server's network settings into the fields
 * here. With both permissions granted, it then starts an Agora last-mile test or shows the 4G
 * advice. A tap goes through moveToVideoView, which checks the Tokyo-time entry window and then
 * runs the test or calls enterLiveRoom directly. Coming back from the room always reloads the
 * list. Methods reached from worker threads post their dialogs to the UI thread themselves.
 */
package jp.fendano

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.tbruyelle.rxpermissions2.RxPermissions
import io.agora.rtc.RtcEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.services.BaseActivity
import jp.fendano.util.isWifiConnected
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

/**
 * The cast's sold lives, entered as the cast.
 */
class CastLiveListViewActivity : BaseActivity() {
    lateinit var auth: FirebaseAuth
    lateinit var rxPermissions: RxPermissions
    /**
     * Set by the load listener on its worker thread; the network settings below are copied from it
     * only when force_update is null.
     */
    var apiResult: LiveMineApiResponse? = null
    var liveListAdapter: CastLiveListAdapter? = null
    /**
     * Accepted range for the last-mile quality, copied from the list response's
     * accept_network_quality and min_accept_network_quality.
     */
    var maxAcceptNetworkQuality = 0
    var minAcceptNetworkQuality = 0
    var recommend4Gmessage = ""
    var isRecommend4G = false
    var isRecommend4GeachLive = false
    var enableNetworkTest = false
    var enableNetworkTestBeforeEnterLive = false
    /**
     * Read once in onCreate; the load listener starts a network check only when this and
     * isPermitCamera are both true.
     */
    var isPermitAudio = false
    var isPermitCamera = false
    /**
     * True for the test started after the list loads, false for the one run by networkTest(true)
     * before entering a live.
     */
    var inProgressNetworkTest = false
    /**
     * Reset to 0 at the start of every test run, so a second run counts its results from 1 again.
     */
    var agoraQuorityCheckCount = 0
    var mRtcEngine: RtcEngine? = null
    var liveId: String? = null
    /**
     * Request code for the room screen; onActivityResult reacts only to results carrying it.
     */
    val videoRequestCode = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_live_list_view)
        supportActionBar!!.title = "LIVEスケジュール"
        auth = FirebaseAuth.getInstance()
        rxPermissions = RxPermissions(this)

        // Both checks run before the token request, so the load listener sees their results; if
        // either is missing, the combined notice shows first.
        isPermitAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        isPermitCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!isPermitAudio || !isPermitCamera) {
            alert("LIVEを配信するには、マイクとカメラへのアクセスを許可してください。", null, ShowPermissionAlertBuilder(this, isPermitAudio, isPermitCamera)).show()
        }

        // getIdToken(true) forces a fresh token; the listener loads the list, and a token failure
        // goes to handleFirebaseError.
        auth.currentUser!!.getIdToken(true).addOnCompleteListener(CastLiveListViewActivityLoadDataListener(this))
    }

    override fun onRestart() {
        super.onRestart()
        // Whenever the screen comes back after being stopped, the 4G advice repeats, but only if
        // the list asked for it and the device is on Wi-Fi.
        if (isRecommend4G && isWifiConnected()) {
            alert(recommend4Gmessage, null, RestartAlertBuilder).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == videoRequestCode) {
            // The ended notice appears only for an "exit" status, but every return from the room
            // reloads the list behind the progress dialog.
            if (data?.getStringExtra("LEAVE_STATUS") == "exit") {
                alert("LIVEが終了しました。", null, CastLiveListViewActivityOnActivityResultAlert).show()
            }
            showProgressDialog()
            auth.currentUser!!.getIdToken(true).addOnCompleteListener(ReLoadDataTokenListener(this))
        }
    }

    fun showAudioPermissionModal(isDenied: Boolean) {
        val message = if (isDenied) "マイクへのアクセスが拒否されました。LIVEを配信するには許可が必要です。" else "マイクへのアクセスを許可してください。"
        alert(message, null, ShowAudioPermissionAlertBuilder(this)).show()
    }

    fun showCameraPermissionModal(isDenied: Boolean) {
        val message = if (isDenied) "カメラへのアクセスが拒否されました。LIVEを配信するには許可が必要です。" else "カメラへのアクセスを許可してください。"
        alert(message, null, ShowCameraPermissionAlertBuilder(this)).show()
    }

    fun networkTest(isBeforeEnterLive: Boolean) {
        inProgressNetworkTest = !isBeforeEnterLive
        agoraQuorityCheckCount = 0
        // The engine is created once and reused across runs; destroyAgora clears the field so the
        // next run creates a new one.
        if (mRtcEngine == null) {
            mRtcEngine = RtcEngine.create(baseContext, "YOUR_AGORA_APP_ID", CastLiveListViewActivityRtcEventHandler(this))
        }
        // Quality results go to the CastLiveListViewActivityRtcEventHandler given at creation.
        mRtcEngine!!.enableLastmileTest()
    }

    fun show4GRecommentAlert() {
        if (!isRecommend4G) {
            return
        }
        // Reached from the load listener's worker thread, so the dialog is posted to the UI
        // thread; only the builder differs with Wi-Fi, and the message is the same.
        runOnUiThread {
            if (isWifiConnected()) {
                alert(recommend4Gmessage, null, Recommend4GAlertBuilder).show()
            } else {
                alert(recommend4Gmessage, null, ReadNoticeAlertBuilder).show()
            }
        }
    }

    /**
     * Suggests the other connection: 4G while on Wi-Fi, Wi-Fi otherwise.
     */
    fun getNetworkUnstableMessage(): String =
        if (isWifiConnected()) "「4G」に切り替えて、もう一度お試しください。" else "「Wi-Fi」に切り替えて、もう一度お試しください。"

    fun handleNetworkError(params: Map<String, Any>) {
        thread(block = NetworkLogTask(params))
    }

    fun destroyAgora() {
        if (mRtcEngine != null) {
            // RtcEngine.destroy is static and takes no instance; nulling the field lets
            // networkTest create a fresh engine.
            RtcEngine.destroy()
            mRtcEngine = null
        }
    }

    /**
     * As on the user's list: an ended live and one that opens later get a notice.
     */
    fun moveToVideoView(liveId: String, startTime: String, endTime: String) {
        // Times are read as Tokyo wall-clock times in this pattern, so the result does not depend
        // on the device's time zone.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        df.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        val now = Date()
        if (now.after(df.parse(endTime))) {
            alert("このLIVEは終了しました。", null, CastLiveListViewActivityMoveToVideoViewAlert).show()
            return
        }
        // Entry opens 300000 ms (five minutes) before the start: for a 10:00:00 start, 09:54:59 is
        // refused and 09:55:00 is let in.
        if (now.time < df.parse(startTime).time - 5 * 60 * 1000) {
            alert("入室できるのはLIVE開始5分前からです。", null, CastLiveListViewActivityMoveToVideoViewAlert).show()
            return
        }
        // networkTest takes no live id, so the chosen id is stored on the activity before either
        // path starts.
        this.liveId = liveId
        showProgressDialog()
        if (enableNetworkTestBeforeEnterLive) {
            networkTest(true)
        } else {
            enterLiveRoom(liveId)
        }
    }

    fun enterLiveRoom(liveId: String, isLowVideoQuality: Boolean = false) {
        // A fresh token is fetched for each entry; the low-quality flag defaults to false.
        auth.currentUser!!.getIdToken(true).addOnCompleteListener(EnterLiveRoomListener(this, liveId, isLowVideoQuality))
    }

    fun handleError(error: Exception?) {
        println("handleError: $error")
        // Callers include worker threads, so hiding the progress dialog and showing the alert are
        // posted to the UI thread.
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。", null, ErrorAlertSetup).show()
        }
    }

    fun handleFirebaseError(error: Exception?) {
        println("handleFirebaseError: $error")
        runOnUiThread {
            hideProgressDialog()
            // The error alert is given an intent for the login screen.
            alert("認証エラーが発生しました。再度ログインしてください。", null, FirebaseErrorAlert(this, Intent(this, LoginActivity::class.java))).show()
        }
    }
}
