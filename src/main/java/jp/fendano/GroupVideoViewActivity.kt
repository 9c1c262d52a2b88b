/*
 * Group room built on LiveBroadcastsActivity, with its own layout and event handler and an RTM
 * listener registered on create. Two timer tasks, scheduled from the intent's seconds until start
 * and end, set isStarted and later finish the screen. Each remote uid gets one tile in the grid,
 * tracked in remoteViews. Tiles are added by setupRemoteVideo, removed by onRemoteUserLeft and
 * covered on video mute by onRemoteUserVideoMuted. Error handlers post a log built by
 * liveLogParams on a worker thread and may upload the Agora log file.
 */
package jp.fendano

import android.graphics.Color
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas

import java.util.Timer

import jp.fendano.model.LocalView
import jp.fendano.util.isWifiConnected

import kotlin.concurrent.thread

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

// グループ通話画面：参加・退出・ログ送信は LiveBroadcastsActivity のまま、リモートユーザーごとにタイルを出す
class GroupVideoViewActivity : LiveBroadcastsActivity() {
    override val contentLayout = R.layout.activity_group_video_view
    override val mRtcEventHandler: IRtcEngineEventHandler = RtcEventHandler(this)

    /**
     * Written by the start task on the Timer's thread, not the UI thread.
     */
    internal var isStarted = false
    /**
     * A single Timer holds both tasks; cancelling it in onDestroy drops any task that has not
     * fired yet.
     */
    private val timer = Timer()
    private val remoteViews = mutableMapOf<Int, LocalView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatManager.registerListener(RtmListener(this))

        // diffStartTime / diffEndTime は開始・終了までの秒数
        timer.schedule(ScheduledAction { isStarted = true }, (intent.getDoubleExtra("diffStartTime", 0.0) * 1000).toLong().coerceAtLeast(0))
        // TimerTask runs on the Timer's thread, so finish is posted to the UI thread.
        timer.schedule(ScheduledAction { runOnUiThread { finish() } }, (intent.getDoubleExtra("diffEndTime", 0.0) * 1000).toLong().coerceAtLeast(0))
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    // ユーザーごとのタイル：ユーザー画像の上に映像、名前は StudentInfoUpdater が載せる
    override fun setupRemoteVideo(uid: Int) {
        // A repeated callback for a uid that already has a tile adds nothing.
        if (remoteViews.containsKey(uid)) return

        val tile = RelativeLayout(this)
        val userImageView = ImageView(this)
        tile.addView(userImageView, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        // The uid tag is how onRemoteUserVideoMuted finds this surface again.
        surfaceView.tag = uid
        tile.addView(surfaceView, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        mRtcEngine!!.setupRemoteVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, uid))

        // A weight of 1 with zero width and height makes every tile take an equal share of the
        // grid.
        val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f))
        params.width = 0
        params.height = 0
        findViewById<GridLayout>(R.id.group_video_grid).addView(tile, params)
        remoteViews[uid] = LocalView(tile)

        val nameTextView = TextView(this)
        nameTextView.textColor = Color.WHITE
        thread(block = StudentInfoUpdater(this, uid, nameTextView, tile, userImageView))
    }

    internal fun onRemoteUserLeft(uid: Int, reason: Int) {
        // remove returns null for an unknown uid, so a second leave for the same user does
        // nothing.
        remoteViews.remove(uid)?.let { findViewById<GridLayout>(R.id.group_video_grid).removeView(it.targetView) }
    }

    // 映像が止まったら映像を隠し、黒地（ユーザーには画像）を見せる
    internal fun onRemoteUserVideoMuted(uid: Int, muted: Boolean) {
        val localView = remoteViews[uid] ?: return
        // The black view is created once per tile and inserted at index 0, beneath the user image
        // and the surface.
        if (localView.videoMuteBlackView == null) {
            localView.videoMuteBlackView = View(this)
            localView.videoMuteBlackView!!.backgroundColor = Color.BLACK
            localView.targetView!!.addView(localView.videoMuteBlackView, 0, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        localView.videoMuteBlackView!!.visibility = if (muted) View.VISIBLE else View.GONE
        localView.targetView!!.findViewWithTag<SurfaceView>(uid).visibility = if (muted) View.GONE else View.VISIBLE
    }

    override fun handleErrorNoAlert(message: String, postLog: Boolean, addParam: Map<String, Any>?) {
        // addParam is added last, so its keys replace the same keys from liveLogParams; null adds
        // nothing.
        thread(block = PostLiveLogNoAlert(liveLogParams(message) + addParam.orEmpty()))
        if (postLog) {
            postAgoraLogFile(message)
        }
    }

    override fun handleError(message: String) {
        thread(block = PostLiveLogOnError(liveLogParams(message)))
        alert(networkErrorMessage, null, ConnectionErrorAlert(this)).show()
        postAgoraLogFile(message)
    }

    private fun liveLogParams(message: String): Map<String, Any> =
        mapOf("channel_name" to channelName, "message" to message, "netWorkBadCount" to netWorkBadCount, "isTestLive" to isTestLive, "isWiFi" to isWifiConnected())
}
