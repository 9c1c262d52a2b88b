/*
 * Handles Agora last-mile quality reports for the cast live list activity, with the activity's
 * inProgressNetworkTest flag choosing between two modes. In both modes each report raises a shared
 * check counter, and a verdict is reached once a report has positive quality or the count passes
 * four. At that point the test is disabled and the quality is checked against the activity's
 * accepted range. The standalone test shows the 4G alert or offers a retry, while the pre-entry
 * check enters the room or offers to enter anyway.
 */
package jp.fendano

import io.agora.rtc.IRtcEngineEventHandler
import jp.fendano.util.isWifiConnected
import org.jetbrains.anko.alert

class CastLiveListViewActivityRtcEventHandler(private val activity: CastLiveListViewActivity) : IRtcEngineEventHandler() {
    override fun onLastmileQuality(quality: Int) {
        super.onLastmileQuality(quality)

        if (activity.inProgressNetworkTest) {
            activity.agoraQuorityCheckCount += 1
            // For example, four reports of quality 0 keep waiting and a fifth ends the check even
            // at 0, while any positive quality ends it at once.
            if (quality > 0 || activity.agoraQuorityCheckCount>4) {
                activity.handleNetworkError(mapOf("quality" to quality,"agoraQuorityCheckCount" to activity.agoraQuorityCheckCount))
                activity.mRtcEngine!!.disableLastmileTest()
                activity.inProgressNetworkTest=false
                activity.hideProgressDialog()

                // The range is inclusive, so with a min of 1 and a max of 3, quality 2 passes
                // while 0 or 4 fails.
                if(activity.minAcceptNetworkQuality <= quality && quality <= activity.maxAcceptNetworkQuality){
                    activity.show4GRecommentAlert()
                }else{
                    // Off Wi-Fi, a failed check clears both 4G recommendation flags before the
                    // warning appears.
                    if(!activity.isWifiConnected()) {
                            activity.isRecommend4G = false
                            activity.isRecommend4GeachLive = false
                    }
                    activity.runOnUiThread {
                        activity.alert(activity.getNetworkUnstableMessage()){
                            title = "ネットワーク不安定"
                            // A retry shows the progress dialog again, since it was hidden above,
                            // and restarts the standalone test.
                            positiveButton("もう一度確認") {
                                activity.showProgressDialog()
                                activity.networkTest(false)
                            }
                            neutralPressed("キャンセル") {}
                        }.show()
                    }
                }
            }
        }else {
            // The pre-entry check uses the same counter and stopping rule as the standalone test.
            activity.agoraQuorityCheckCount += 1
            if (quality > 0 || activity.agoraQuorityCheckCount>4) {
                activity.mRtcEngine!!.disableLastmileTest()
                if (activity.minAcceptNetworkQuality <= quality && quality <= activity.maxAcceptNetworkQuality) {
                    activity.enterLiveRoom(activity.liveId!!)
                }
                else{
                    activity.hideProgressDialog()
                    if(!activity.isWifiConnected()) {
                                activity.isRecommend4G = false
                                activity.isRecommend4GeachLive = false
                    }
                    activity.handleNetworkError(mapOf("quality" to quality, "agoraQuorityCheckCount" to activity.agoraQuorityCheckCount,
                        "channelName" to (activity.liveId!!)))
                    activity.runOnUiThread {
                        activity.alert(activity.getNetworkUnstableMessage()){
                            title = "ネットワーク不安定"
                            positiveButton("このまま入室") {
                                activity.showProgressDialog()
                                // Entering anyway passes false as the second argument, unlike the
                                // call on the passing path.
                                activity.enterLiveRoom(activity.liveId!!,false)
                            }
                            neutralPressed("キャンセル") {}
                        }.show()
                    }
                }
            }
        }
    }
}
