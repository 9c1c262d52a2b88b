/*
 * Runs a live video or voice session over the Agora RTC engine, with a text chat beside it over
 * Agora RTM. onCreate reads the session settings from the intent and starts an asynchronous RTM
 * login. Once the login succeeds, the RTM channel is created, and incoming messages feed
 * updateMessageList. The RTC engine is initialized and joined only after the microphone and camera
 * permissions are granted, either at once or through onRequestPermissionsResult. Engine callbacks
 * are moved onto the UI thread to update the video views and the network-warning label, and errors
 * go to the live-log API. onDestroy leaves both channels and uploads the SDK log file.
 */
package jp.fendano

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmMessage

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimerTask

import jp.fendano.api.APIClient
import jp.fendano.model.ChatManager
import jp.fendano.model.ChatMessage
import jp.fendano.util.isWifiConnected
import jp.fendano.util.realSmoothScrollToPosition
import jp.fendano.util.showCircleImageNotFit

import kotlin.concurrent.thread

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

/**
 * Open class: contentLayout, mRtcEventHandler, handleError, handleErrorNoAlert, setupRemoteVideo
 * and onRemoteUserOffline are open, so a subclass can swap the layout or change how engine events
 * and errors are handled.
 */
open class LiveBroadcastsActivity : AppCompatActivity() {
    companion object {
        private val LOG_TAG = VideoChatViewActivity::class.java.simpleName

        /**
         * The two request codes differ (22 and 23), so onRequestPermissionsResult can tell which
         * permission's dialog returned.
         */
        private const val PERMISSION_REQ_ID_RECORD_AUDIO = 22
        private const val PERMISSION_REQ_ID_CAMERA = PERMISSION_REQ_ID_RECORD_AUDIO + 1

        /**
         * sendComment rejects text longer than this with an alert, so 140 characters is accepted
         * and 141 is not.
         */
        private const val MAX_CHAT_TEXT_LENGTH = 140
    }

    /**
     * Names the RTC channel, the RTM chat channel, the channel_name field of every posted log, and
     * the form field of the uploaded SDK log.
     */
    internal var channelName = ""
    /**
     * Applied only when isUser is true; for a cast the window is never marked secure.
     */
    private var isProhibitScreenshot = true

    /**
     * true selects the audience role and uid 0 in the engine; false selects the broadcaster role
     * and CAST_UID, and turns on the network-quality label.
     */
    internal var isUser = true
    /**
     * When true and isUser is false, onCreate hides the camera controls and
     * initAgoraEngineAndJoinChannel mutes the local video stream.
     */
    private var castVoiceOnly = false
    internal var userVoiceOnly = false
    private var castImage = "https://image.fendano.jp/images/default_user.jpg"
    internal var userImage = "https://image.fendano.jp/images/default_user.jpg"
    private var userName = ""
    private var castName = ""
    private var isLowVideoQuality = false
    /**
     * Only the value "broadcast" switches the engine to the live-broadcasting profile and sets a
     * client role; any other value leaves both at the engine defaults.
     */
    private var channelProfile = "broadcast"


    /**
     * onNetworkQuality counts a report as bad when txQuality or rxQuality is at least this value;
     * with the default 3, a report of tx 2 and rx 3 is bad.
     */
    internal var acceptNetworkQualityInVideo = 3
    internal var showNetworkUnstableLabel = true
    internal var isTestLive = false
    /**
     * Only read in onUserJoined; with its default of false, the user's profile image is never
     * shown there.
     */
    internal var isInVisibleUserVideoFromCast = false

    /**
     * Counts bad network reports and is also sent in every live log; it only grows, so once it
     * reaches 4, every later bad report shows the label.
     */
    internal var netWorkBadCount = 0
    /**
     * Counts reports whose tx or rx quality is 8; like netWorkBadCount, it only grows.
     */
    internal var joinEightCount = 0
    private var timer: TimerTask? = null

    private var isRemoteVideoMuted = false

    private var diffEndTime = 0.0

    internal var mRtcEngine: RtcEngine? = null

    private var originalLocalViewX = 0f
    private var originalLocalViewY = 0f
    private var isTouchedlocalView = false

    private var chatListView: ListView? = null
    private var chatMessageListAdapter: ChatMessageListAdapter? = null

    private var showKeyboard = false

    /**
     * Read once by setContentView in onCreate; a subclass overrides it to supply a different
     * layout with the same view ids.
     */
    internal open val contentLayout = R.layout.activity_live_broadcasts
    /**
     * Created on first access, which is in onCreate after the activity context exists.
     */
    internal val chatManager by lazy { ChatManager(this) }
    private var mRtmClient: RtmClient? = null
    private var mRtmChannel: RtmChannel? = null

    /**
     * Countdown shown during a test live: each good report subtracts 2, so 15 good reports take it
     * from 30 to 0. Any unstable report sets it back to 30.
     */
    internal var testNormalCount = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayout)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Login runs asynchronously; createAndJoinChannel runs from its success callback, so chat
        // is unavailable until then.
        mRtmClient = chatManager.getRtmClient()
        rtmLogin()

        channelName = intent.getStringExtra("channelName")

        isProhibitScreenshot = intent.getBooleanExtra("isProhibitScreenshot", true)

        userName = intent.getStringExtra("userName")
        castName = intent.getStringExtra("castName")

        castVoiceOnly = intent.getBooleanExtra("castVoiceOnly", false)
        userVoiceOnly = intent.getBooleanExtra("userVoiceOnly", false)

        isUser = intent.getBooleanExtra("isUser", true)
        // Falls back to "broadcast" when the extra is missing, so by default the engine uses the
        // live-broadcasting profile.
        channelProfile = if(intent.getStringExtra("channelProfile") != null) {
            intent.getStringExtra("channelProfile")
        } else {
            "broadcast"
        }

        acceptNetworkQualityInVideo = intent.getIntExtra("acceptNetworkQuality", 3)
        showNetworkUnstableLabel = intent.getBooleanExtra("showNetworkUnstable", true)

        isLowVideoQuality = intent.getBooleanExtra("isLowVideoQuality", false)
        isTestLive = intent.getBooleanExtra("isTestLive", false)

        // FLAG_SECURE blocks screenshots and screen recording of this window, and is added only
        // for a viewer who has not been allowed to capture.
        if (isUser) {
            if (isProhibitScreenshot) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else {
            // キャストの場合は最初テロップを表示しない
            findViewById<TextView>(R.id.network_test_direction).visibility = View.GONE
        }

        if (intent.getStringExtra("userImage") != null) {
            userImage = intent.getStringExtra("userImage")
        }
        if (intent.getStringExtra("castImage") != null) {
            castImage = intent.getStringExtra("castImage")
        }

        // Ask for permissions at runtime.
        if (checkSelfPermission(
                Manifest.permission.RECORD_AUDIO,
                PERMISSION_REQ_ID_RECORD_AUDIO
            ) &&
            checkSelfPermission(
                Manifest.permission.CAMERA,
                PERMISSION_REQ_ID_CAMERA
            )
        ) {
            // The engine is started here only if both permissions were already granted. Otherwise
            // onRequestPermissionsResult starts it once the last missing one comes back granted.
            initAgoraEngineAndJoinChannel()
        }

        // Voice-only cast: the cast image replaces the remote video area. For the cast side, the
        // camera switch is also hidden and the video-mute button is disabled and tinted.
        if (castVoiceOnly) {
            if (!isUser) {
                // キャストの場合カメラ関係を無効化（映像の送信は initAgoraEngineAndJoinChannel で止める）
                findViewById<ImageView>(R.id.switch_camera_button).visibility =
                    View.GONE
                findViewById<ImageView>(R.id.mute_local_video_button).isEnabled = false
                findViewById<ImageView>(R.id.mute_local_video_button).setColorFilter(
                    resources.getColor(R.color.colorPrimary),
                    PorterDuff.Mode.MULTIPLY
                )
                findViewById<FrameLayout>(R.id.remote_video_view_container).visibility =
                    View.INVISIBLE
                findViewById<ImageView>(R.id.remote_video_mute).visibility =
                    View.VISIBLE
            }
            // 声優さんのプロフィールイメージ
            showCircleImageNotFit(castImage, findViewById(R.id.remote_video_mute))
        }

        // コメント周り
        chatListView = findViewById(R.id.messageListView)
        // The adapter is built on the same chatList that updateMessageList appends to. updateItems
        // then refreshes it after each change.
        chatMessageListAdapter = ChatMessageListAdapter(this, 0, chatList)
        chatListView!!.setAdapter(chatMessageListAdapter)


        // テキスト入力欄はタッチされた時のみフォーカスが当たるようにし、リスト欄を表示する
        findViewById<EditText>(R.id.chatEditTextView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                v?.isFocusable = true
                v?.isFocusableInTouchMode = true
                v?.requestFocus()
                showKeyboard = true
                findViewById<ListView>(R.id.messageListView).visibility = View.VISIBLE
                findViewById<EditText>(R.id.chatEditTextView).setText("")
            }
        })
        // リターンを検知して、コメント実行
        findViewById<EditText>(R.id.chatEditTextView).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // This fires once per Enter, on release. Returning false lets the EditText still
                // handle the key itself.
                if(event?.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendComment(v!!)
                }
                return false
            }
        })

        // リストがタッチされたら、キーボードを隠す
        findViewById<ListView>(R.id.messageListView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_UP) {
                    hideKeyboard()
                }
                return false
            }
        })
    }

    /**
     * Uploads the SDK log with a null error type each time the activity goes to the background, as
     * well as in onDestroy.
     */
    override fun onStop() {
        super.onStop()
        postAgoraLogFile(null)
    }

    /**
     * Does nothing when no view has focus, and then leaves showKeyboard unchanged.
     */
    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val requestView = currentFocus
        if (requestView != null) {
            inputMethodManager.hideSoftInputFromWindow(
                requestView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
            )
            showKeyboard = false
        }
    }

    /**
     * Taps on any area that no child view handles hide the keyboard. Returning true marks every
     * touch event as consumed.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_UP) {
            hideKeyboard()
        }
        return true
    }

    /**
     * Property initializers run when the object is constructed, before onCreate, so this list
     * exists when onCreate hands it to the adapter.
     */
    private val chatList: MutableList<ChatMessage> = ArrayList()

    val gson: Gson = Gson()

    /**
     * Called on the UI thread for both received and sent messages. The text is expected to be a
     * JSON object that Gson maps onto ChatMessage.
     */
    internal fun updateMessageList(message: String) {
        // 受け取ったメッセージをParseする
        val chatMessage: ChatMessage
        try {
            chatMessage = gson.fromJson(message, ChatMessage::class.java)
        } catch (parseException: JsonSyntaxException) {
            // Malformed JSON is logged and dropped, and the list stays unchanged.
            println("JsonSyntaxException " + parseException)
            return
        }

        //messageリストにメッセージを追加して、adapterに変更があったことを通知する
        chatList.add(chatMessage)
        // The list is capped at 200 entries: adding the 201st removes the oldest, so its size
        // stays at 200.
        if (chatList.size > 200) {
            chatList.removeAt(0)
        }
        chatMessageListAdapter!!.updateItems(chatList)

        // リストのスクロールを一番下にする
        chatListView!!.realSmoothScrollToPosition(chatList.size - 1)
    }

    /**
     * Reads the text from the edit field, not from the view passed in, so both the Enter key path
     * and any other caller send the field's content.
     */
    final fun sendComment (view: View) {

        val textViewToSend = findViewById<EditText>(R.id.chatEditTextView)
        val textString = textViewToSend.text
        // An empty field sends nothing and shows no alert.
        if (textString.length == 0) {
            return
        }
        if (textString.length > MAX_CHAT_TEXT_LENGTH) {
            runOnUiThread {
                alert("コメントは"+MAX_CHAT_TEXT_LENGTH+" 文字以下で入力してください。", "お知らせ" ) {
                    positiveButton("OK") {}
                }.show()
            }
            return
        }

        // Builds a JSON object with "name" and "comment" keys. The sender name is userName for a
        // viewer and castName for a cast, and updateMessageList parses the same shape.
        val message = gson.toJson(mapOf("name" to (if (isUser) userName else castName), "comment" to textString.toString()))
        sendChannelMessage(message)
    }

    /**
     * Requires a signed-in Firebase user; the !! throws when currentUser is null. The Firebase uid
     * becomes the RTM user id.
     */
    private fun rtmLogin () {
        val firebaseAuth = FirebaseAuth.getInstance()
        val firebaseUser = firebaseAuth.currentUser!!
        val uid = firebaseUser.uid

        mRtmClient!!.login(null, uid, object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                // At this point successfully logged into Agora RTM
                createAndJoinChannel()
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                println("failed rtm login")
            }
        })
    }
    private fun rtmLogout () {
        mRtmClient!!.logout(null)
    }

    /**
     * Returns silently when the RTM client or channel does not exist yet, for example before login
     * and join have finished, so the comment is lost without notice.
     */
    private fun sendChannelMessage (message: String) {
        if (mRtmClient == null) {
            return
        }

        val channelMessage = mRtmClient!!.createMessage()
        channelMessage.text = message

        if (mRtmChannel == null) {
            return
        }

        mRtmChannel!!.sendMessage(channelMessage, object : ResultCallback<Void> {
            override fun onSuccess(aVoid: Void?) {
                // You have successfully sent the message to the channel!
                runOnUiThread {
                    // The sender's own message is added to the list here, on success. The input is
                    // cleared only on success, so text that failed to send stays in the field.
                    updateMessageList(channelMessage.text)

                    // メッセージを送信したら、入力エリアを空にする
                    findViewById<EditText>(R.id.chatEditTextView).setText("")
                }
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                println("sendMessage failed: " + errorInfo)
            }
        })
    }

    /**
     * Leaves and releases the channel, then clears the reference so sendChannelMessage stops
     * sending. A second call does nothing.
     */
    private fun leaveAndReleaseRtmChannel() {
        if (mRtmChannel != null) {
            mRtmChannel!!.leave(null)
            mRtmChannel!!.release()
            mRtmChannel = null
        }
    }

    // 接続の詳細
    internal open val mRtcEventHandler: IRtcEngineEventHandler = object : IRtcEngineEventHandler() {
        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            runOnUiThread {
                // The first remote audio state change to value 1 hides the network-test hint that
                // onCreate leaves visible for viewers.
                if (state == 1) {
                    // リモートからの受信を一つでも受信したら、テロップを消す
                    val textView = findViewById(R.id.network_test_direction) as TextView
                    textView.visibility = View.GONE
                }
            }
        }

        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
            // The remote view is attached only once the first frame of a remote stream is decoded.
            runOnUiThread { setupRemoteVideo(uid) }
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            runOnUiThread {
                if (!isUser && userVoiceOnly && isInVisibleUserVideoFromCast) {
                    val imageView = findViewById<ImageView>(R.id.remote_video_mute)
                    imageView.visibility = View.VISIBLE
                    showCircleImageNotFit(userImage, imageView)
                }
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            runOnUiThread { onRemoteUserOffline(uid, reason) }
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            runOnUiThread {
                // Only a viewer reacts, and only to the cast's uid: the cast image replaces the
                // video container while the cast's video is muted.
                if (isUser && uid == CAST_UID) {
                    findViewById<FrameLayout>(R.id.remote_video_view_container).visibility =
                        if (muted) View.INVISIBLE else View.VISIBLE
                    findViewById<ImageView>(R.id.remote_video_mute).visibility =
                        if (muted) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        // キャストの場合、ここで送信側と受信側の予測値から低評価の場合にネットワークが不安定であると判断する
        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            // Only the cast side evaluates the uid 0 report, and only when either the unstable
            // label or the test-live display is enabled.
            if(uid == 0 && !isUser) {
                if (showNetworkUnstableLabel || isTestLive) {
                    runOnUiThread {
                        val textView = findViewById(R.id.video_error_text) as TextView

                        // Value 8 on either side is counted separately from bad quality. A test
                        // live shows a grey status at once, and the tenth such report, plus every
                        // one after it, posts a log and shows the red unstable label.
                        if (txQuality == 8 || rxQuality == 8) {
                            if (isTestLive) {
                                textView.text = "接続中..."
                                textView.backgroundColor = Color.LTGRAY
                                textView.visibility = View.VISIBLE
                                textView.textColor = Color.WHITE
                            }

                            joinEightCount += 1
                            if(joinEightCount >= 10) {
                                val params = mapOf<String, Any>("txQuality" to txQuality, "rxQuality" to rxQuality, "joinEightCount" to joinEightCount)
                                handleErrorNoAlert("NetworkQuality", false, params)

                                if (showNetworkUnstableLabel || isTestLive) {
                                    testNormalCount = 30

                                    textView.text = networkUnstableMessage
                                    textView.backgroundColor = Color.RED
                                    textView.visibility = View.VISIBLE
                                    textView.textColor = Color.WHITE
                                }
                            }
                        }
                        else if (txQuality >= acceptNetworkQualityInVideo  || rxQuality >= acceptNetworkQualityInVideo || txQuality == Constants.QUALITY_UNKNOWN  || rxQuality ==  Constants.QUALITY_UNKNOWN) {
                            val params = mapOf<String, Any>("txQuality" to txQuality, "rxQuality" to rxQuality)
                            handleErrorNoAlert("NetworkQuality", false, params)
                            netWorkBadCount = netWorkBadCount + 1
                            // The label appears on the fourth bad report (count 4) and on every
                            // later one, and the test countdown restarts at 30.
                            val acceptBadCount = 4
                            // 通信トラブルが４回以上発生していたらテロップ表示
                            if (showNetworkUnstableLabel && netWorkBadCount >= acceptBadCount || isTestLive && netWorkBadCount >= acceptBadCount) {
                                testNormalCount = 30

                                textView.text = networkUnstableMessage
                                textView.backgroundColor = Color.RED
                                textView.visibility = View.VISIBLE
                                textView.textColor = Color.WHITE
                            }
                        } else {
                            // Test live shows the countdown in green; for example, 30 becomes 28
                            // on the first good report. At 0 or below, the normal message replaces
                            // it.
                            if (isTestLive) {
                                testNormalCount = testNormalCount - 2

                                var message = "あと" + testNormalCount + "秒待機"
                                if (testNormalCount <= 0) {
                                    message = "正常"
                                }

                                textView.text = message
                                textView.backgroundColor = Color.GREEN
                                textView.visibility = View.VISIBLE
                                textView.textColor = Color.BLACK
                            } else {
                                // テストライブではない場合で、問題なければテロップを消す
                                textView.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
        }

        override fun onError(err: Int) {
            // Every engine error code ends in handleError, which shows the alert that closes the
            // activity.
            runOnUiThread { handleError("Other-error-errorCode-" + err) }
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            runOnUiThread {
                // Interruption only warns and logs, together with the SDK file upload, while the
                // session stays open. A server ban or a failed join shows the closing alert, and
                // other reasons are ignored.
                when (reason) {
                    Constants.CONNECTION_CHANGED_INTERRUPTED -> {
                        showLongToast(networkUnstableMessage)
                        val params = mapOf<String, Any>("state" to state, "reason" to reason)
                        handleErrorNoAlert("Connection-Interrupted", true, params)
                    }
                    Constants.CONNECTION_CHANGED_BANNED_BY_SERVER -> {
                        handleError("Connection-BannedByServer-state-" + state + "-reason-" + reason)
                    }
                    Constants.CONNECTION_CHANGED_JOIN_FAILED -> {
                        handleError("Connection-JoinFailed-state-" + state + "-reason-" + reason)
                    }
                }
            }
        }

        override fun onConnectionLost() {
            // A lost connection also goes through handleError, so the user must confirm and the
            // activity finishes.
            runOnUiThread { handleError("Connection-Lost") }
        }
    }

    /**
     * Only incoming messages are handled, and they go to updateMessageList on the UI thread; the
     * other channel events are ignored.
     */
    inner class MyChannelListener : RtmChannelListener {
        override fun onAttributesUpdated(attributeList: List<RtmChannelAttribute>) {
        }

        override fun onMemberCountUpdated(memberCount: Int) {
        }

        override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) {
            runOnUiThread {
                updateMessageList(message.text)
            }
        }

        override fun onMemberJoined(member: RtmChannelMember) {
        }

        override fun onMemberLeft(member: RtmChannelMember) {
        }
    }

    /**
     * Runs from the RTM login success callback. Join success or failure is only printed, and
     * mRtmChannel is kept either way.
     */
    private fun createAndJoinChannel() {
        // create an RTM channel
        mRtmChannel = mRtmClient!!.createChannel(channelName, MyChannelListener())
        if (mRtmChannel == null) {
            println("failed to channel join")
            return
        }

        // join the channel
        mRtmChannel!!.join(object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                // At this point a user has successfully joined an RTM channel
                println("join channel success")
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                println("join channel failed")
            }
        })
    }

    /**
     * Merges the fixed session fields with addParam; a clashing key from addParam replaces the
     * fixed value. The log is posted on a background thread, and only postLog=true also uploads
     * the SDK log file.
     */
    internal open fun handleErrorNoAlert(message: String, postLog: Boolean, addParam: Map<String, Any>?) {
        var params: Map<String, Any> = mapOf("channel_name" to channelName, "message" to message, "netWorkBadCount" to netWorkBadCount, "isTestLive" to isTestLive, "isWiFi" to isWifiConnected())
        addParam?.forEach {(key, value) -> params = params.plus(Pair(key, value)) }

        thread {
            try {
                APIClient.postLiveLog(params)
            } catch (e: Exception) {
                println(e)
            }
        }

        if(postLog) {
            postAgoraLogFile(message)
        }
    }

    // agoraのエラーログはこのエラーログで処理することで出力できる（必ずonDestroyよりも前に呼び出す）
    internal open fun handleError(message: String) {
        // Posts the same fixed fields without extra parameters, then shows an alert whose OK
        // button finishes the activity, and uploads the SDK log.
        var params = mutableMapOf("channel_name" to channelName, "message" to message, "netWorkBadCount" to netWorkBadCount, "isTestLive" to isTestLive, "isWiFi" to isWifiConnected())

        thread {
            try {
                APIClient.postLiveLog(params)
            } catch (e: Exception) {
                println(e)
            }
        }

        alert(networkErrorMessage, "接続エラー") {
            positiveButton("OK") { finish() }
        }.show()

        postAgoraLogFile(message)
    }
    /**
     * The advice names the other network: switching to mobile data on Wi-Fi, and to Wi-Fi or a
     * restart otherwise.
     */
    internal val networkErrorMessage: String
        get() = if (isWifiConnected()) {
            "4Gに切り替えて再入室してください。"
        } else {
            "Wi-Fiに切り替えるか、Androidの電源を入れ直すなどをして再入室してください。"
        }

    /**
     * Label text for the unstable state; like networkErrorMessage, it suggests the network type
     * not in use.
     */
    internal val networkUnstableMessage: String
        get() = if (isWifiConnected()) {
            "ネットワーク不安定\n「4G」に切り替えて下さい"
        } else {
            "ネットワーク不安定\n「Wi-Fi」に切り替えて下さい"
        }

    /**
     * The order matters: every later step calls mRtcEngine!!, so the engine must exist first, and
     * video settings and the local view are set before joining.
     */
    private fun initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine()
        setupVideoProfile()
        // Only a cast with video gets a local preview. Viewers and voice-only casts get the
        // control buttons hidden instead.
        if (!isUser && !castVoiceOnly) {
            setupLocalVideo()
        } else {
            val controlButtons = findViewById<LinearLayout>(R.id.control_buttons)
            controlButtons.visibility = View.INVISIBLE
        }
        joinChannel()

        // The engine exists only from here on, whether the permissions were granted before or after
        // onCreate.
        if (castVoiceOnly && !isUser) {
            mRtcEngine!!.muteLocalVideoStream(true)
        }
        // The beauty effect is on from the start, with the same options that onBeautyClicked uses
        // when turning it back on.
        val beautyOption = BeautyOptions(1, 0.7f, 1.0f, 0.3f)
        mRtcEngine!!.setBeautyEffectOptions(true, beautyOption)
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false, and the answer arrives later in onRequestPermissionsResult under
     * requestCode.
     */
    private fun checkSelfPermission(permission: String, requestCode: Int): Boolean {
        Log.i(LOG_TAG, "checkSelfPermission $permission $requestCode")
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            return false
        }
        return true
    }

    /**
     * Permissions are chained: an audio grant triggers the camera request (or starts the engine
     * when the camera is already granted), and a camera grant starts the engine. A denial or an
     * empty result (a cancelled dialog) shows a toast and closes
     * the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.i(LOG_TAG, "onRequestPermissionsResult " + grantResults.firstOrNull() + " " + requestCode)
        when (requestCode) {
            PERMISSION_REQ_ID_CAMERA -> {
                if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showLongToast("No permission for " + Manifest.permission.CAMERA)
                    finish()
                    return
                }
                initAgoraEngineAndJoinChannel()
            }
            PERMISSION_REQ_ID_RECORD_AUDIO -> {
                if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showLongToast("No permission for " + Manifest.permission.RECORD_AUDIO)
                    finish()
                    return
                }
                if (checkSelfPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA)) {
                    initAgoraEngineAndJoinChannel()
                }
            }
        }
    }

    /**
     * Toasts with the application context on the UI thread, so engine callbacks can call it from
     * any thread.
     */
    internal fun showLongToast(msg: String) {
        runOnUiThread { Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show() }
    }

    /**
     * Leaves the RTC channel before destroying the engine, clears the reference so later calls see
     * no engine, then tears down RTM and uploads the final SDK log.
     */
    override fun onDestroy() {
        super.onDestroy()
        leaveChannel()
        RtcEngine.destroy()
        mRtcEngine = null
        timer?.cancel()

        leaveAndReleaseRtmChannel()
        rtmLogout()

        postAgoraLogFile(null)
    }

    /**
     * Reads the file that initializeAgoraEngine tells the engine to write, since openFileInput
     * reads from filesDir. A missing file returns silently. The file is read on the calling thread
     * and uploaded on a background thread.
     */
    internal fun postAgoraLogFile(errorType: String?) {
        val name =  "agorasdk.log"
        val stream: InputStream? = try {
            openFileInput(name)
        } catch (e: Exception) {
            return
        }
        if (stream == null) return
        val data = stream.bufferedReader().use { it.readText() } // ファイル読み取り
        val reqFile = RequestBody.create(MediaType.parse("*/*"), data)
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = Date()
        // The multipart part uses the channel name as its field name and the current local time,
        // formatted by the pattern above, as its file name.
        val body = MultipartBody.Part.createFormData(channelName, df.format(date), reqFile)

        thread {
            try {
                APIClient.postSDKLog(channelName, errorType, body, reqFile)
            } catch (e: Exception) {
                println(e)
            }
        }
    }

    /**
     * The selected state means the local video is muted. The tint, the engine mute and the swap
     * between the video container and the image all follow that one flag.
     */
    fun onLocalVideoMuteClicked(view: View) {
        val iv = view as ImageView
        if (iv.isSelected) {
            iv.isSelected = false
            iv.clearColorFilter()
        } else {
            iv.isSelected = true
            iv.setColorFilter(
                resources.getColor(R.color.colorPrimary),
                PorterDuff.Mode.MULTIPLY
            )
        }

        mRtcEngine!!.muteLocalVideoStream(iv.isSelected)

        findViewById<FrameLayout>(R.id.remote_video_view_container).visibility =
            if (iv.isSelected) View.INVISIBLE else View.VISIBLE
        findViewById<ImageView>(R.id.remote_video_mute).visibility =
            if (iv.isSelected) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Here the selected state means the effect is off: selecting the button shows the off icon and
     * passes false to the engine.
     */
    fun onBeautyClicked(view: View) {
        view as ImageView
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            findViewById<ImageView>(R.id.beauty_button).setImageResource(R.drawable.btn_filter_off)
        } else {
            findViewById<ImageView>(R.id.beauty_button).setImageResource(R.drawable.btn_filter_on)
        }

        val beautyOption = BeautyOptions(1, 0.7f, 1.0f, 0.3f)
        mRtcEngine!!.setBeautyEffectOptions(!view.isSelected, beautyOption)
    }

    fun onSwitchCameraClicked(view: View) {
        mRtcEngine!!.switchCamera()
    }

    fun onEncCallClicked(view: View) {
        finish()
    }

    /**
     * A failure to create the engine is logged and rethrown as a RuntimeException, which ends the
     * activity instead of running without an engine.
     */
    private fun initializeAgoraEngine() {
        try {
            mRtcEngine = RtcEngine.create(
                baseContext,
                "YOUR_AGORA_APP_ID",
                mRtcEventHandler
            )
        } catch (e: Exception) {
            Log.e(LOG_TAG, Log.getStackTraceString(e))

            throw RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e))
        }

        // The path matches the name that postAgoraLogFile opens through openFileInput, which is
        // what lets those uploads find the file.
        val logFilePath = "$filesDir/agorasdk.log"
        mRtcEngine!!.setLogFile(logFilePath)
        mRtcEngine!!.setLogFileSize(1024)
    }

    private fun setupVideoProfile() {
        mRtcEngine!!.enableVideo()
        
        if (channelProfile == "broadcast") {
            mRtcEngine!!.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
            mRtcEngine!!.setClientRole(if (isUser) Constants.CLIENT_ROLE_AUDIENCE else Constants.CLIENT_ROLE_BROADCASTER)
        }

        // Low quality halves each dimension, 320x180 instead of 640x360. Both use 15 fps and fixed
        // portrait orientation.
        val dimens = if (isLowVideoQuality) VideoEncoderConfiguration.VD_320x180 else VideoEncoderConfiguration.VD_640x360
        mRtcEngine!!.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                dimens, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
        )
    }

    private fun setupLocalVideo() {
        val container = findViewById(R.id.local_video_view_container) as FrameLayout
        val surface = RtcEngine.CreateRendererView(baseContext)
        // Placing the preview surface as a media overlay lets it draw above other SurfaceViews in
        // the layout.
        surface.setZOrderMediaOverlay(true)
        container.addView(surface)
        mRtcEngine!!.setupLocalVideo(
            VideoCanvas(
                surface,
                VideoCanvas.RENDER_MODE_FIT,
                0
            )
        )
    }

    private fun joinChannel() {
        // A viewer joins with uid 0 and a cast with CAST_UID (1). The uid checks in
        // onUserMuteVideo and onRemoteUserOffline compare against this 1.
        val uid = if (isUser) 0 else CAST_UID

        mRtcEngine!!.joinChannel(null, channelName, "Extra Optional Data", uid)
    }
    internal val CAST_UID = 1
    /**
     * Remote video is drawn into the same container as the local preview, and only while that
     * container is empty. A cast with video already holds the preview there, so the call returns
     * without adding the remote view.
     */
    internal open fun setupRemoteVideo(uid: Int) {
        val container = findViewById(R.id.local_video_view_container) as FrameLayout

        if (container.childCount >= 1) {
            return
        }

        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        container.addView(surfaceView)
        mRtcEngine!!.setupRemoteVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, uid))
        // The uid is stored in the view's tag so that onRemoteUserVideoMuted can match a mute
        // event to this surface.
        surfaceView.tag = uid
    }

    private fun leaveChannel() {
        // The engine never started when a permission was denied.
        mRtcEngine?.leaveChannel()
    }

    internal open fun onRemoteUserOffline(uid: Int, reason: Int) {
        // Acts only when the cast's uid quits normally and this side is a viewer; other offline
        // reasons, such as a drop, leave the last view in place.
        if(reason == Constants.USER_OFFLINE_QUIT && isUser && uid == CAST_UID) onRemoteUserLeft()
    }

    internal fun onRemoteUserLeft() {
        val container = findViewById(R.id.local_video_view_container) as FrameLayout
        // Emptying the container lets a later setupRemoteVideo call attach a new view when the
        // cast returns.
        container.removeAllViews()
        findViewById<ImageView>(R.id.remote_video_mute).visibility = View.INVISIBLE
    }

    private fun onRemoteUserVideoMuted(uid: Int, muted: Boolean) {
        val container = findViewById(R.id.local_video_view_container) as FrameLayout

        val surfaceView = container.getChildAt(0) as SurfaceView

        val tag = surfaceView.tag
        // Acts only when the tag set by setupRemoteVideo equals uid, so mute events from other
        // users leave this view alone.
        if (tag != null && tag as Int == uid) {
            surfaceView.visibility = if (muted) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.remote_video_mute).visibility = if (muted) View.VISIBLE else View.INVISIBLE
        }
    }
}
