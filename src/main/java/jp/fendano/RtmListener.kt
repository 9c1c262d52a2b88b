/*
 * Listens for RTM peer messages and, on the UI thread, acts on two exact texts only when
 * activity.isUser is set: exit ends the activity with a result, and warning shows a dialog. Any
 * other text, and every other listener event, causes nothing beyond printing the text.
 */
package jp.fendano

import android.app.Activity
import android.content.Intent
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import org.jetbrains.anko.alert

class RtmListener(
    private val activity: GroupVideoViewActivity
) : RtmClientListener {
    override fun onMessageReceived(rtmMessage: RtmMessage, peerId: String) {
        val text = rtmMessage.text
        println(text)
        activity.runOnUiThread {
            when (rtmMessage.text?.toString()) {
                "exit" -> {
                    if (activity.isUser) {
                        val data = Intent()
                        // RESULT_OK with LEAVE_STATUS set to exit is handed back to the activity
                        // that started this one, before finish().
                        data.putExtra("LEAVE_STATUS", "exit")
                        activity.setResult(Activity.RESULT_OK, data)
                        activity.finish()
                    }
                }

                "warning" -> {
                    if (activity.isUser) {
                        activity.alert("違反行為が確認されました。繰り返し行った場合、強制的に終了され、ポイントは返還されません。") {
                            positiveButton("OK") {}
                        }.show()
                    }
                }
            }
        }
    }

    override fun onTokenExpired() {
    }

    override fun onPeersOnlineStatusChanged(peersOnlineStatus: MutableMap<String, Int>?) {
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
    }
}
