/*
 * One-to-one room on LiveBroadcastsActivity. The user side keeps the parent's remote video, while
 * the cast side shows a single remote view in its own container and clears it when the user goes
 * offline.
 */
package jp.fendano

import android.widget.FrameLayout

import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas

// 1対1の通話画面（配信以外の channelProfile で LiveBroadcastsActivity と同じ部屋を開く）
class VideoChatViewActivity : LiveBroadcastsActivity() {
    // キャスト側：自分のプレビューの横にユーザーの映像を出す（相手のカメラOFF のライブでは出さない）
    override fun setupRemoteVideo(uid: Int) {
        if (isUser) return super.setupRemoteVideo(uid)
        val container = findViewById<FrameLayout>(R.id.user_video_view_container)
        // With one view already in the container, a second uid is not shown.
        if (userVoiceOnly || container.childCount >= 1) return

        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        // Puts this surface above the other video surface in the window, so it stays visible
        // beside the preview.
        surfaceView.setZOrderMediaOverlay(true)
        surfaceView.tag = uid
        container.addView(surfaceView)
        mRtcEngine!!.setupRemoteVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, uid))
    }

    // ユーザーが抜けたらその映像を消す
    override fun onRemoteUserOffline(uid: Int, reason: Int) {
        super.onRemoteUserOffline(uid, reason)
        if (!isUser) findViewById<FrameLayout>(R.id.user_video_view_container).removeAllViews()
    }
}
