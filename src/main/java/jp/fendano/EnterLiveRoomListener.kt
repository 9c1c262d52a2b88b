package jp.fendano

import android.content.Intent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import jp.fendano.api.APIClient
import jp.fendano.response.LiveDetailApiResponse
import kotlin.concurrent.thread

// ライブルームに遷移
class EnterLiveRoomListener(private val activity: CastLiveListViewActivity , private val liveId: String , private val isLowVideoQuality: Boolean) : OnCompleteListener<GetTokenResult> {
    /**
     * Runs when the Firebase ID-token request ends. On success it loads the live detail and opens
     * the matching room screen; on failure it passes the exception to the activity.
     */
    override fun onComplete(task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            val idToken = task.result!!.token
            // The live-detail request is blocking network I/O, so it runs on a new thread.
            thread {
                try {
                    // A null token, a null body or a failed cast throws here and is handled by the
                    // catch below.
                    val liveDetail = APIClient.fetchLiveDetail(idToken!!, liveId, "cast").body()!! as LiveDetailApiResponse

                    // Order matters: a broadcast wins even when capacity is 1. Capacity 1 means a
                    // one-to-one chat, and anything else opens the group view.
                    val cls =
                            when {
                                liveDetail.result.is_broadcast -> LiveBroadcastsActivity::class.java
                                liveDetail.result.capacity == 1 -> VideoChatViewActivity::class.java
                                else -> GroupVideoViewActivity::class.java
                            }

                    val intent = Intent(activity, cls).apply {
                        putExtra("liveId", liveDetail.result.id)
                        putExtra("channelName", liveDetail.result.channel)
                        putExtra("castVoiceOnly", liveDetail.result.voice_only)
                        putExtra("userVoiceOnly", liveDetail.result.user_voice_only)
                        putExtra("isUser", liveDetail.result.is_user)
                        putExtra("diffEndTime", liveDetail.result.diff_end_time)
                        putExtra("diffStartTime", liveDetail.result.diff_start_time)
                        putExtra("channelProfile", liveDetail.result.channel_profile)
                        putExtra("acceptNetworkQuality", liveDetail.result.accept_network_quality)
                        putExtra("showNetworkUnstable", liveDetail.result.show_network_unstable)
                        // This comes from the list screen's setting, not from the API response.
                        putExtra("isLowVideoQuality", isLowVideoQuality)

                        putExtra("userName", liveDetail.result.user_name)
                        putExtra("castName", liveDetail.result.cast_name)

                        // キャスト画像とユーザ画像を変数に入れる（無かったらデフォルトを設定する）
                        val castImage = liveDetail.result.cast_image ?: "https://image.app.example/images/default_user.jpg"
                        val userImage = liveDetail.result.user_image ?: "https://image.app.example/images/default_user.jpg"

                        putExtra("castImage", castImage)
                        putExtra("userImage", userImage)
                    }

                    // Agora is released before the next room starts, so two engines never run at
                    // once.
                    this.activity.apply {
                        // AgoraEngineを破棄
                        destroyAgora()
                        // 次のライブ画面に遷移
                        startActivityForResult(intent, videoRequestCode)
                    }

                } catch (e: Exception) {
                    this.activity.handleError(e)
                }
            }

        } else {
            this.activity.handleFirebaseError(task.exception)
        }
    }
}
