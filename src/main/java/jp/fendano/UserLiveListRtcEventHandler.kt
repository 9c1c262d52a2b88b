/*
 * Handles Agora last-mile quality callbacks for the live list activity in two modes, chosen by the
 * activity's inProgressNetworkTest flag. Both modes count callbacks in the shared
 * agoraQuorityCheckCount and stop the test on the first positive quality or once the count exceeds
 * 4. The stand-alone test reports the result and offers a retry. The pre-entry check enters the
 * room when quality is in the accepted range, or lets the user enter anyway.
 */
package jp.fendano

import io.agora.rtc.IRtcEngineEventHandler
import jp.fendano.util.isWifiConnected
import org.jetbrains.anko.alert

class UserLiveListRtcEventHandler(private val activity: UserLiveListActivity) : IRtcEngineEventHandler() {
    override fun onLastmileQuality(quality: Int) {
        super.onLastmileQuality(quality)

        // Stand-alone network test: report the result without entering a room
        if (activity.inProgressNetworkTest) {
            activity.agoraQuorityCheckCount += 1

            // For example, if quality stays 0 and the count starts at 0, the fifth callback ends
            // the test.
            if (quality > 0 || activity.agoraQuorityCheckCount > 4) {
                activity.handleNetworkError(mapOf("quality" to quality, "agoraQuorityCheckCount" to activity.agoraQuorityCheckCount))

                activity.mRtcEngine!!.disableLastmileTest()
                activity.inProgressNetworkTest = false
                activity.hideProgressDialog()

                // Inclusive range check against the activity's bounds: inside it leads to the 4G
                // recommendation alert, outside it to the unstable-network dialog.
                if (quality >= activity.minAcceptNetworkQuality && quality <= activity.maxAcceptNetworkQuality) {
                    activity.show4GRecommentAlert()
                } else {
                    // Off Wi-Fi, both 4G recommendation flags are cleared.
                    if (!activity.isWifiConnected()) {
                        activity.isRecommend4G = false
                        activity.isRecommend4GeachLive = false
                    }
                    // The alert is posted to the UI thread because it is shown from this engine
                    // callback.
                    activity.runOnUiThread {
                        activity.alert(activity.networkUnstableMessage) {
                            title = "ネットワーク不安定"
                            positiveButton("もう一度確認", UserLiveListActivity.RetryNetworkTest(activity))
                            neutralPressed("キャンセル", UserLiveListActivity.DismissNoOp)
                        }.show()
                    }
                }
            }
            // Returning here keeps a stand-alone test from also running the pre-entry branch
            // below.
            return
        }

        // Network check before entering the live room
        activity.agoraQuorityCheckCount += 1

        if (quality > 0 || activity.agoraQuorityCheckCount > 4) {
            activity.mRtcEngine!!.disableLastmileTest()

            if (quality >= activity.minAcceptNetworkQuality && quality <= activity.maxAcceptNetworkQuality) {
                // liveId must be set before a pre-entry check, since it is force-unwrapped here
                // and in the fallback path.
                activity.enterLiveRoom(activity.liveId!!)
            } else {
                activity.hideProgressDialog()

                if (!activity.isWifiConnected()) {
                    activity.isRecommend4G = false
                    activity.isRecommend4GeachLive = false
                }

                activity.handleNetworkError(mapOf("quality" to quality, "agoraQuorityCheckCount" to activity.agoraQuorityCheckCount, "channelName" to activity.liveId!!))

                activity.runOnUiThread {
                    activity.alert(activity.networkUnstableMessage) {
                        title = "ネットワーク不安定"
                        // Lets the user enter despite poor quality. This is the only path that
                        // passes true as the second argument of enterLiveRoom.
                        positiveButton("このまま入室") {
                            activity.showProgressDialog()
                            activity.enterLiveRoom(activity.liveId!!, true)
                        }
                        neutralPressed("キャンセル") {}
                    }.show()
                }
            }
        }
    }
}
