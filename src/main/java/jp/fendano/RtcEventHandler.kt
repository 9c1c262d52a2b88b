/*
 * Relays RTC engine callbacks to GroupVideoViewActivity, posting each one through runOnUiThread
 * before it touches views or activity methods. Network-quality reports drive the video_error_text
 * label and logging through counters kept on the activity (joinEightCount, netWorkBadCount,
 * testNormalCount), which carry over from one report to the next. Join failures, bans and lost
 * connections go to handleError, while interruptions and quality problems go to handleErrorNoAlert
 * with a map of the raw values.
 */
package jp.fendano

import android.graphics.Color
import android.view.View
import android.widget.TextView
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class RtcEventHandler(
    private val activity: GroupVideoViewActivity
) : IRtcEngineEventHandler() {
    override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
        activity.runOnUiThread {
            activity.setupRemoteVideo(uid)
        }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        activity.runOnUiThread {
            activity.onRemoteUserLeft(uid, reason)
        }
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
        activity.runOnUiThread {
            activity.onRemoteUserVideoMuted(uid, muted)
        }
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        // Reports for any uid other than 0 are dropped, as are all reports while
        // activity.isStarted is false, and this check runs before anything is posted to the UI
        // thread.
        if (uid != 0 || !activity.isStarted) return
        activity.runOnUiThread {
            val errorText = activity.findViewById<TextView>(R.id.video_error_text)
            when {
                // This case is checked first, so a report where either side is 8 never reaches the
                // good-quality branch below.
                txQuality == 8 || rxQuality == 8 -> { // 送信・受信いずれかの品質が 8 の場合
                    //現在接続中へ
                    if (activity.isTestLive) {
                        errorText.text = "接続中..."
                        errorText.backgroundColor = Color.LTGRAY
                        errorText.visibility = View.VISIBLE
                        errorText.textColor = Color.WHITE
                    }

                    // 10 回以上になったらログを送信する
                    activity.joinEightCount++
                    if (activity.joinEightCount >= 10) {
                        // The counter is not reset in this class, so the 10th report of 8 and
                        // every later one each send a log carrying the running count, e.g. 10, 11,
                        // 12.
                        val requests: MutableMap<String, Any> = mutableMapOf()
                        requests["txQuality"] = txQuality
                        requests["rxQuality"] = rxQuality
                        requests["joinEightCount"] = activity.joinEightCount
                        activity.handleErrorNoAlert("NetworkQuality", false, requests)
                        // The red label appears only when showNetworkUnstableLabel or isTestLive
                        // is set, while the log above is sent either way.
                        if (activity.showNetworkUnstableLabel || activity.isTestLive) {
                            // 一度でも接続下エラーになれば30秒程度表示しつづける
                            activity.testNormalCount = 30
                            errorText.text = activity.networkUnstableMessage
                            errorText.backgroundColor = Color.RED
                            errorText.textColor = Color.WHITE
                            errorText.visibility = View.VISIBLE
                        }
                    }
                }
                // 送信・受信とも許容品質未満、かつ 0 以外
                txQuality < activity.acceptNetworkQualityInVideo && rxQuality < activity.acceptNetworkQualityInVideo && txQuality != Constants.QUALITY_UNKNOWN && rxQuality != Constants.QUALITY_UNKNOWN -> {
                    // Example with acceptNetworkQualityInVideo at 3: tx 1 and rx 2 land here, but
                    // tx 1 with rx QUALITY_UNKNOWN falls through to the else branch and counts as
                    // bad.
                    if (activity.isTestLive) {
                        // Each good report takes 2 off, so starting from 30 it takes 15 good
                        // reports to show 正常, and once the count goes below 0 the text still reads
                        // 正常.
                        activity.testNormalCount-=2
                        errorText.text = "あと${activity.testNormalCount}秒待機"
                        if(activity.testNormalCount <= 0) {
                            errorText.text = "正常"
                        }
                        errorText.backgroundColor = Color.GREEN
                        errorText.textColor = Color.BLACK
                        errorText.visibility = View.VISIBLE
                    } else {
                        // Outside test mode a single good report hides the label at once, even if
                        // red text was showing.
                        errorText.visibility = View.INVISIBLE
                    }
                }
                else -> { // それ以外は品質不良として扱う
                    val requests: MutableMap<String, Any> = mutableMapOf()
                    requests["txQuality"] = txQuality
                    requests["rxQuality"] = rxQuality
                    // Every bad report is logged here, whereas the value-8 case waits for 10.
                    activity.handleErrorNoAlert("NetworkQuality", false, requests)
                    // netWorkBadCount only grows in this class, so from the 4th bad report on,
                    // each one refreshes the red label and puts testNormalCount back to 30.
                    activity.netWorkBadCount++
                    // label 表示系
                    if ((activity.showNetworkUnstableLabel && activity.netWorkBadCount >= 4) || (activity.isTestLive && activity.netWorkBadCount >= 4)) {
                        // 一度でも接続下エラーになれば30秒程度表示しつづける
                        activity.testNormalCount = 30
                        errorText.text = activity.networkUnstableMessage
                        errorText.backgroundColor = Color.RED
                        errorText.textColor = Color.WHITE
                        errorText.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onError(err: Int) {
        activity.runOnUiThread {
            // The engine's error code is folded into the tag passed to handleError.
            activity.handleError("Other-error-errorCode-${err}")
        }
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        activity.runOnUiThread {
            // Only these three reasons act. Every other reason, and the state on its own, is
            // ignored.
            when (reason) {
                Constants.CONNECTION_CHANGED_INTERRUPTED -> { // 接続中断
                    activity.showLongToast(activity.networkUnstableMessage)
                    // The map keeps the raw state and reason for the log, and handleErrorNoAlert
                    // gets true here where quality logs pass false.
                    val requests: MutableMap<String, Any> = mutableMapOf()
                    requests["state"] = state
                    requests["reason"] = reason
                    // An interruption gets a toast and a log rather than handleError, unlike
                    // a ban or a failed join.
                    activity.handleErrorNoAlert("Connection-Interrupted", true, requests)
                }
                Constants.CONNECTION_CHANGED_BANNED_BY_SERVER -> { // サーバーにより切断
                    activity.handleError("Connection-BannedByServer-state-${state}-reason-${reason}")
                }
                Constants.CONNECTION_CHANGED_JOIN_FAILED -> { // 参加失敗
                    activity.handleError("Connection-JoinFailed-state-${state}-reason-${reason}")
                }
            }
        }
    }

    override fun onConnectionLost() {
        activity.runOnUiThread {
            // A lost connection always goes to handleError with a fixed tag, carrying no state or
            // reason.
            activity.handleError("Connection-Lost")
        }
    }
}
