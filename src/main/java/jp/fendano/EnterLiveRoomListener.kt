/*
 * Two Firebase ID-token listeners turn a chosen live ID into a screen change. When the token task
 * succeeds, they fetch the live's details on a new worker thread and pick the viewing activity
 * from the broadcast flag and the capacity. They copy the details into Intent extras, release
 * Agora, and start that activity for a result. The cast listener asks with role "cast" and sends
 * every failure to handleError. The user listener asks with "user", shows server error messages
 * and a ban notice on the UI thread, and adds a screenshot flag. A failed token task goes to
 * handleFirebaseError.
 */
package jp.fendano

import android.content.Intent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import jp.fendano.api.APIClient
import com.google.gson.Gson
import jp.fendano.response.ErrorResponse
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

// ライブルームに遷移
class EnterLiveRoomListener(private val activity: CastLiveListViewActivity , private val liveId: String , private val isLowVideoQuality: Boolean) : OnCompleteListener<GetTokenResult> {
    /**
     * Only the token is read on the callback thread; the fetch and everything after it run in the
     * worker thread, so this method returns at once.
     */
    override fun onComplete(task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            val idToken = task.result!!.token
            thread {
                try {
                    // A null token or a null body throws here and is handled by the
                    // catch below.
                    val liveDetail = APIClient.fetchLiveDetail(idToken!!, liveId, "cast").body()!!

                    // The broadcast flag is checked first, so is_broadcast=true opens
                    // LiveBroadcastsActivity whatever the capacity. Otherwise capacity 1 opens
                    // VideoChatViewActivity, and any other value, such as 0 or 4, opens
                    // GroupVideoViewActivity.
                    val cls =
                            when {
                                liveDetail.result.is_broadcast -> LiveBroadcastsActivity::class.java
                                liveDetail.result.capacity == 1 -> VideoChatViewActivity::class.java
                                else -> GroupVideoViewActivity::class.java
                            }

                    // These extra keys must match what the three target activities read, and the
                    // user listener below writes the same keys, so a rename has to be made in all
                    // of them.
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
                        // This flag comes from the constructor, not from the server response.
                        putExtra("isLowVideoQuality", isLowVideoQuality)

                        putExtra("userName", liveDetail.result.user_name)
                        putExtra("castName", liveDetail.result.cast_name)

                        // キャスト画像とユーザ画像を変数に入れる（無かったらデフォルトを設定する）
                        val castImage = liveDetail.result.cast_image ?: "https://image.app.example/images/default_user.jpg"
                        val userImage = liveDetail.result.user_image ?: "https://image.app.example/images/default_user.jpg"

                        putExtra("castImage", castImage)
                        putExtra("userImage", userImage)
                    }

                    // This runs on the worker thread; the engine is released before the next
                    // screen starts, and its result returns under videoRequestCode.
                    this.activity.apply {
                        // AgoraEngineを破棄
                        destroyAgora()
                        // 次のライブ画面に遷移
                        startActivityForResult(intent, videoRequestCode)
                    }

                } catch (e: Exception) {
                    // handleError gets the exception on the worker thread; unlike the user
                    // listener, no error body is parsed and no ban check is made here.
                    this.activity.handleError(e)
                }
            }

        } else {
            // task.exception is nullable, so handleFirebaseError may receive null.
            this.activity.handleFirebaseError(task.exception)
        }
    }
}

/**
 * Same flow as the cast listener, for the user side, with extra handling of server error bodies
 * and banned users.
 */
class UserEnterLiveRoomListener(private val activity: UserLiveListActivity, private val liveId: String, private val isLowVideoQuality: Boolean) : OnCompleteListener<GetTokenResult> {
    override fun onComplete(task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            val token = task.result!!.token
            thread {
                try {
                    // The whole response is kept so that errorBody can be checked before body() is
                    // used.
                    val response = APIClient.fetchLiveDetail(token!!, liveId, "user")
                    // A non-null errorBody is parsed as ErrorResponse and its message shown; if
                    // the server also sent a url, the OK button opens it through openWebInChrome.
                    if (response.errorBody() != null) {
                        activity.hideProgressDialog()
                        val gson = Gson()
                        val error = gson.fromJson<ErrorResponse>(response.errorBody()?.string(), ErrorResponse::class.java)
                        // return@thread ends the worker after posting the alert, so no Intent is
                        // built for a refused request.
                        return@thread activity.runOnUiThread {
                            activity.alert(error.error!!) {
                                title = "エラー"
                                positiveButton("OK") {
                                    error.url?.let {
                                        activity.openWebInChrome(it, "Chromeアプリに移動します")
                                    }
                                }
                            }.show()
                        }
                    } else {
                        // Once errorBody is null, body() is unwrapped; a null body throws and
                        // reaches handleError.
                        val live = response.body()!!.result
                        // A banned user gets a fixed notice whose OK button does nothing, and the
                        // early return keeps the room from opening.
                        if (live.ban) {
                            return@thread activity.runOnUiThread {
                                activity.hideProgressDialog()
                                activity.alert("違反行為があったため、再入室できません。", null) {
                                    title = "エラー"
                                    positiveButton("OK") {}
                                }.show()
                            }
                        }
                        // Intent 生成と渡すパラメータ設定
                        if (live.is_broadcast) {
                            // 一般配信視聴画面
                            val intent = Intent(activity, LiveBroadcastsActivity::class.java)
                            intent.putExtra("liveId", live.id)
                            intent.putExtra("channelName", live.channel)
                            intent.putExtra("castVoiceOnly", live.voice_only)
                            intent.putExtra("userVoiceOnly", live.user_voice_only)
                            intent.putExtra("isUser", live.is_user)
                            intent.putExtra("diffEndTime", live.diff_end_time)
                            intent.putExtra("diffStartTime", live.diff_start_time)
                            intent.putExtra("channelProfile", live.channel_profile)
                            intent.putExtra("acceptNetworkQuality", live.accept_network_quality)
                            intent.putExtra("showNetworkUnstable", live.show_network_unstable)
                            intent.putExtra("isLowVideoQuality", isLowVideoQuality)
                            intent.putExtra("userName", live.user_name)
                            intent.putExtra("castName", live.cast_name)
                            // isProhibitScreenshot is sent only by this user listener; the cast
                            // listener never sets it.
                            intent.putExtra("isProhibitScreenshot", live.is_prohibit_screenshot)
                            val castImgURL = live.cast_image
                            val userImgURL = live.user_image
                            // A missing image URL falls back to a default picture, so the receiver
                            // always gets a string.
                            intent.putExtra("castImage", castImgURL ?: "https://cdn.example/images/default_user.jpg")
                            intent.putExtra("userImage", userImgURL ?: "https://cdn.example/images/default_user.jpg")
                            activity.destroyAgora()
                            activity.startActivityForResult(intent, activity.videoRequestCode)
                        } else {
                            // 通話 / グループ通話視聴画面
                            val intent = if (live.capacity == 1) {
                                // Capacity 1 picks VideoChatViewActivity and every other capacity
                                // picks the group screen, as in the cast listener.
                                Intent(activity, VideoChatViewActivity::class.java)
                            } else {
                                Intent(activity, GroupVideoViewActivity::class.java)
                            }
                            // Same extras as the broadcast branch; only the target class differs,
                            // so a new key has to be added to both branches.
                            intent.putExtra("liveId", live.id)
                            intent.putExtra("channelName", live.channel)
                            intent.putExtra("castVoiceOnly", live.voice_only)
                            intent.putExtra("userVoiceOnly", live.user_voice_only)
                            intent.putExtra("isUser", live.is_user)
                            intent.putExtra("diffEndTime", live.diff_end_time)
                            intent.putExtra("diffStartTime", live.diff_start_time)
                            intent.putExtra("channelProfile", live.channel_profile)
                            intent.putExtra("acceptNetworkQuality", live.accept_network_quality)
                            intent.putExtra("showNetworkUnstable", live.show_network_unstable)
                            intent.putExtra("isLowVideoQuality", isLowVideoQuality)
                            intent.putExtra("userName", live.user_name)
                            intent.putExtra("castName", live.cast_name)
                            intent.putExtra("isProhibitScreenshot", live.is_prohibit_screenshot)
                            val castImgURL = live.cast_image
                            val userImgURL = live.user_image
                            intent.putExtra("castImage", castImgURL ?: "https://cdn.example/images/default_user.jpg")
                            intent.putExtra("userImage", userImgURL ?: "https://cdn.example/images/default_user.jpg")

                            // Agora is released only after the Intent is complete, just before the
                            // transition.
                            activity.destroyAgora()
                            activity.startActivityForResult(intent, activity.videoRequestCode)
                        }
                    }
                } catch (e: Exception) {
                    // Network failures, a null token and a null success body all end here.
                    activity.handleError(e)
                }
                return@thread
            }
        } else {
            // As in the cast listener, the token failure's exception may be null.
            activity.handleFirebaseError(task.exception)
        }
    }
}
