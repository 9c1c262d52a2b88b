/*
 * Robolectric tests of the three room screens (LiveBroadcastsActivity, VideoChatViewActivity and
 * GroupVideoViewActivity), each built through room() from an intent carrying the extras the list
 * screens send. Each test signs in and enters a room, then takes RtcEngine.getCurrent(). It checks
 * the channel, role, canvases and switches the screen set there, or calls the engine's handler
 * callbacks to stand for network quality reports, remote users arriving and leaving, and errors.
 * Peer is a second RTM client playing the cast or another chat member, so chat messages and peer
 * commands travel both ways. Logs the screens post are checked in the backend's liveLogs and
 * sdkLogs.
 */
package jp.fendano

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import io.agora.rtm.SendMessageOptions
import jp.fendano.backend.Seed
import jp.fendano.backend.Student
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Jobs 9-11: the broadcast, the one-to-one call and the group room, entered with the list screens' intent. */
class RoomsTest : AppTest() {
    /**
     * Students 501 and 502 are the uids the group test brings in, and their names label the tiles.
     */
    override fun seed() = Seed(students = listOf(Student(id = 501, name = "さくら"), Student(id = 502, name = "はると")))

    private val gson = Gson()
    // Robolectric's network is mobile, so the app's messages name Wi-Fi.
    private val unstable = "ネットワーク不安定\n「Wi-Fi」に切り替えて下さい"
    /**
     * The message expected in the connection-error alert in both the broadcast and the group room.
     */
    private val networkError = "Wi-Fiに切り替えるか、Androidの電源を入れ直すなどをして再入室してください。"

    /**
     * Builds the room and runs it to resumed; use room() instead when the controller is needed
     * later.
     */
    private fun <T : Activity> enter(cls: Class<T>, channel: String, isUser: Boolean, vararg extras: Pair<String, Any>): T =
        room(cls, channel, isUser, *extras).setup().get()

    private fun <T : Activity> room(cls: Class<T>, channel: String, isUser: Boolean, vararg extras: Pair<String, Any>): ActivityController<T> {
        // Defaults go in first. Extras given by the test are put afterwards and replace them under
        // the same key, so "channelProfile" to "communication" overrides "broadcast".
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
            .putExtra("liveId", "live-$channel").putExtra("channelName", channel)
            .putExtra("castVoiceOnly", false).putExtra("userVoiceOnly", false).putExtra("isUser", isUser)
            .putExtra("diffEndTime", 3600.0).putExtra("diffStartTime", 0.0).putExtra("channelProfile", "broadcast")
            .putExtra("acceptNetworkQuality", 3).putExtra("showNetworkUnstable", true).putExtra("isLowVideoQuality", false)
            .putExtra("userName", "ゆうき").putExtra("castName", "みさき").putExtra("isProhibitScreenshot", true)
            .putExtra("castImage", backend.baseUrl + "images/cast").putExtra("userImage", backend.baseUrl + "images/user")
        // Only String, Boolean, Int and Double values are put.
        for ((key, value) in extras) when (value) {
            is String -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
        }
        // The controller is returned unstarted, so the caller chooses setup() alone or keeps it
        // for recreate or teardown.
        return Robolectric.buildActivity(cls, intent)
    }

    /** The other side of the RTM service (the cast, or another member of the chat). */
    private class Peer(id: String) : RtmClientListener, RtmChannelListener {
        /**
         * Each Peer is its own RTM client, logged in at construction under the given id.
         */
        val client: RtmClient = RtmClient.createInstance(RuntimeEnvironment.getApplication(), "id", this)
        /**
         * Texts of channel messages only; peer messages and the other callbacks are ignored.
         */
        val received = mutableListOf<String>()
        /**
         * User ids of members that joined this peer's channel, in arrival order.
         */
        val joined = mutableListOf<String>()
        var channel: RtmChannel? = null

        init { client.login(null, id, null) }

        /**
         * say needs join first because it sends on this channel; tell goes peer-to-peer and needs
         * no channel.
         */
        fun join(name: String) { channel = client.createChannel(name, this).also { it.join(null) } }
        fun say(text: String) = channel!!.sendMessage(client.createMessage().also { it.text = text }, null)
        fun tell(peer: String, text: String) =
            client.sendMessageToPeer(peer, client.createMessage().also { it.text = text }, SendMessageOptions(), null)

        override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) { received += message.text }
        override fun onMemberJoined(member: RtmChannelMember) { joined += member.userId }
        override fun onMemberLeft(member: RtmChannelMember) {}
        override fun onAttributesUpdated(attributes: List<RtmChannelAttribute>) {}
        override fun onMemberCountUpdated(memberCount: Int) {}
        override fun onMessageReceived(message: RtmMessage, peerId: String) {}
        override fun onConnectionStateChanged(state: Int, reason: Int) {}
        override fun onTokenExpired() {}
        override fun onPeersOnlineStatusChanged(peersStatus: MutableMap<String, Int>?) {}
    }

    /**
     * Types as a user would: a click, the text, then an Enter key-up. The main looper is then run
     * so the send and the list update have happened before the caller checks.
     */
    private fun Activity.comment(text: String) {
        val edit = findViewById<EditText>(R.id.chatEditTextView)
        edit.performClick()
        edit.setText(text)
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        idle()
    }

    /**
     * Runs every task already queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The name and message text of one chat row.
     */
    private fun ListView.texts(position: Int) =
        row(position).let { listOf(it.findViewById<TextView>(R.id.userName).text.toString(), it.findViewById<TextView>(R.id.messageText).text.toString()) }

    /**
     * Checks a status label: visible, showing the text, with a plain colour background. A
     * background that is not a ColorDrawable fails the cast.
     */
    private fun TextView.shows(text: String, color: Int) {
        assertEquals(View.VISIBLE, visibility)
        assertEquals(text, this.text.toString())
        assertEquals(color, (background as ColorDrawable).color)
    }

    /**
     * The number of NetworkQuality logs the backend holds for one channel.
     */
    private fun qualityLogs(channel: String) = backend.liveLogs.count { it["message"] == "NetworkQuality" && it["channel_name"] == channel }

    @Test
    fun aBroadcastJoinsBothChannelsAndCarriesTheChat() {
        // The uid returned by signInTwitter is the id the user joins the chat under, as the cast
        // sees it.
        val uid = signInTwitter("room9", "user")
        val cast = Peer("cast-9").apply { join("ch-9") }
        // The RTM chat channel and the RTC channel share the name "ch-9".
        val room = enter(LiveBroadcastsActivity::class.java, "ch-9", true)
        val engine = RtcEngine.getCurrent()
        assertEquals("ch-9", engine.channel)
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole)
        // A viewer gets no cast control buttons.
        assertEquals(View.INVISIBLE, room.findViewById<View>(R.id.control_buttons).visibility)
        waitUntil("the user in the chat channel") { cast.joined == listOf(uid) }

        room.comment("こんばんは")
        // A comment is sent as JSON of the userName extra and the text, and the input is cleared
        // after sending.
        assertEquals(listOf(gson.toJson(mapOf("name" to "ゆうき", "comment" to "こんばんは"))), cast.received)
        val list = room.findViewById<ListView>(R.id.messageListView)
        waitForRows(list, 1)
        assertEquals("", room.findViewById<EditText>(R.id.chatEditTextView).text.toString())

        // The cast's message is listed after the user's own, each row showing the name taken from
        // its JSON.
        cast.say(gson.toJson(mapOf("name" to "みさき", "comment" to "ようこそ")))
        waitForRows(list, 2)
        assertEquals(listOf("ゆうき", "こんばんは"), list.texts(0))
        assertEquals(listOf("みさき", "ようこそ"), list.texts(1))
    }

    @Test
    fun commentsMustHaveOneTo140Characters() {
        signInTwitter("room9b", "user")
        val cast = Peer("cast-9b").apply { join("ch-9b") }
        val room = enter(LiveBroadcastsActivity::class.java, "ch-9b", true)
        waitUntil("the user in the chat channel") { cast.joined.size == 1 }

        // An empty comment sends nothing and raises no alert. 141 characters raise the alert,
        // while 140, the inclusive limit, is sent. So cast.received ends up holding only that one
        // comment.
        room.comment("")
        room.comment("あ".repeat(141))
        val refused = waitForDialog("コメントは140 文字以下で入力してください。")
        assertEquals("お知らせ", shadowOf(refused).title.toString())
        refused.tap(AlertDialog.BUTTON_POSITIVE)
        room.comment("あ".repeat(140))
        assertEquals(listOf(gson.toJson(mapOf("name" to "ゆうき", "comment" to "あ".repeat(140)))), cast.received)
        waitForRows(room.findViewById(R.id.messageListView), 1)
    }

    @Test
    fun theCastSeesTheNetworkQualityLabels() {
        signInTwitter("room9c", "cast")
        val room = enter(LiveBroadcastsActivity::class.java, "ch-9c", false)
        val handler = RtcEngine.getCurrent().handler
        val label = room.findViewById<TextView>(R.id.video_error_text)

        // The arguments are uid, tx quality and rx quality. After these four reports the label has
        // never been shown, so it is still GONE.
        repeat(3) { handler.onNetworkQuality(0, 3, 1) }
        handler.onNetworkQuality(7, 5, 5)
        assertEquals(View.GONE, label.visibility)
        // This report turns the label red, and by now four NetworkQuality logs are expected for
        // the channel.
        handler.onNetworkQuality(0, 1, 0)
        label.shows(unstable, Color.RED)
        waitUntil("a log per bad report") { qualityLogs("ch-9c") == 4 }
        // A later good report hides the label as INVISIBLE, not GONE.
        handler.onNetworkQuality(0, 2, 2)
        assertEquals(View.INVISIBLE, label.visibility)

        // Nine tx 8s keep the label hidden. The rx 8 in the tenth report makes ten 8s in all,
        // turning the label red and posting a log with joinEightCount "10". That is the only log
        // added after the earlier four.
        repeat(9) { handler.onNetworkQuality(0, 8, 1) }
        assertEquals(View.INVISIBLE, label.visibility)
        handler.onNetworkQuality(0, 1, 8)
        label.shows(unstable, Color.RED)
        waitUntil("the tenth 8 logged") { backend.liveLogs.any { it["joinEightCount"] == "10" } }
        assertEquals(5, qualityLogs("ch-9c"))

        // A test live shows a countdown instead. An (8, 8) report shows connecting in grey, and
        // the first good report starts at 28 seconds. Each further report takes 2 off, so 13 more
        // leave 28 − 13 × 2 = 2, and one more shows the normal label.
        val test = enter(LiveBroadcastsActivity::class.java, "ch-9t", false, "isTestLive" to true)
        val testHandler = RtcEngine.getCurrent().handler
        val testLabel = test.findViewById<TextView>(R.id.video_error_text)
        testHandler.onNetworkQuality(0, 8, 8)
        testLabel.shows("接続中...", Color.LTGRAY)
        testHandler.onNetworkQuality(0, 1, 2)
        testLabel.shows("あと28秒待機", Color.GREEN)
        repeat(13) { testHandler.onNetworkQuality(0, 1, 1) }
        testLabel.shows("あと2秒待機", Color.GREEN)
        testHandler.onNetworkQuality(0, 1, 1)
        testLabel.shows("正常", Color.GREEN)
    }

    @Test
    fun theCastsButtonsDriveTheEngine() {
        signInTwitter("room9d", "cast")
        val room = enter(LiveBroadcastsActivity::class.java, "ch-9d", false)
        val engine = RtcEngine.getCurrent()
        // The cast broadcasts as uid 1, and its local canvas view is the first child of the
        // preview container.
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole)
        assertEquals(1, engine.uid)
        assertSame(room.findViewById<FrameLayout>(R.id.local_video_view_container).getChildAt(0), engine.localCanvas.view)

        // Each click toggles local video mute, and the mute overlay shows while muted.
        val mute = room.findViewById<ImageView>(R.id.mute_local_video_button)
        mute.performClick()
        assertTrue(engine.isLocalVideoMuted)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.remote_video_mute).visibility)
        mute.performClick()
        assertFalse(engine.isLocalVideoMuted)

        val beauty = room.findViewById<ImageView>(R.id.beauty_button)
        // Beauty starts on, and each click toggles it.
        assertTrue(engine.isBeautyEnabled)
        beauty.performClick()
        assertFalse(engine.isBeautyEnabled)
        beauty.performClick()
        assertTrue(engine.isBeautyEnabled)

        // The camera starts front-facing, and the end button finishes the room.
        room.findViewById<View>(R.id.switch_camera_button).performClick()
        assertFalse(engine.isFrontCamera)
        room.findViewById<View>(R.id.end_call_button).performClick()
        assertTrue(room.isFinishing)
    }

    /** Answers the room's last permission request (audio first, then the camera) with one result. */
    private fun Activity.answer(permission: String, result: Int) {
        // Fails unless the last request asked for exactly this one permission, so the screen must
        // ask one at a time.
        val request = shadowOf(this).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        // The grant is recorded before the callback, so a permission check the screen makes inside
        // it sees the grant.
        if (result == PackageManager.PERMISSION_GRANTED) grant(permission)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun aRoomWithoutPermissionsAsksJoinsOnceGrantedAndClosesOnADenial() {
        signInTwitter("room9p", "cast")
        // No engine is made while permissions are missing, so getCurrent() still returns the
        // earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val before = RtcEngine.getCurrent()
        val room = enter(LiveBroadcastsActivity::class.java, "ch-9p", false, "castVoiceOnly" to true)
        assertSame(before, RtcEngine.getCurrent())
        // Audio is asked first and the camera only after it. Once both are granted the engine
        // joins, and castVoiceOnly leaves local video muted.
        room.answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED)
        room.answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED)
        val engine = RtcEngine.getCurrent()
        assertEquals("ch-9p", engine.channel)
        assertTrue(engine.isLocalVideoMuted)
        assertTrue(engine.isBeautyEnabled)

        // Only the microphone missing: its grant starts the engine.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        enter(LiveBroadcastsActivity::class.java, "ch-9r", false).answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED)
        assertEquals("ch-9r", RtcEngine.getCurrent().channel)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        // room() is used here so the controller is kept for tearing down the denied room.
        val denied = room(LiveBroadcastsActivity::class.java, "ch-9q", true).setup()
        // Denying the camera shows a toast naming the permission and finishes the room.
        denied.get().answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED)
        assertEquals("No permission for " + Manifest.permission.CAMERA, ShadowToast.getTextOfLatestToast())
        assertTrue(denied.get().isFinishing)
        denied.pause().stop().destroy()
    }

    @Test
    fun anEngineErrorShowsTheAlertAndPostsALog() {
        signInTwitter("room9e", "user")
        val room = enter(LiveBroadcastsActivity::class.java, "ch-9e", true)
        // Error 17 shows the connection alert and posts both a live log "Other-error-errorCode-17"
        // and an engine log for the channel. The first engine log's text holds the joinChannel
        // line.
        RtcEngine.getCurrent().handler.onError(17)
        val alert = waitForDialog(networkError)
        assertEquals("接続エラー", shadowOf(alert).title.toString())
        waitUntil("the live log") { backend.liveLogs.any { it["message"] == "Other-error-errorCode-17" && it["channel_name"] == "ch-9e" } }
        waitUntil("the engine log") { backend.sdkLogs.any { it.channelName == "ch-9e" && it.errorType == "Other-error-errorCode-17" } }
        assertTrue(backend.sdkLogs.first().text.contains("joinChannel ch-9e"))
        // The room stays open until the alert's button is pressed.
        assertFalse(room.isFinishing)
        alert.tap(AlertDialog.BUTTON_POSITIVE)
        assertTrue(room.isFinishing)
    }

    @Test
    fun aVideoChatShowsTheCastUntilTheyLeave() {
        signInTwitter("room10", "user")
        // Under the communication profile the user's role stays 0 rather than the audience
        // constant.
        val room = enter(VideoChatViewActivity::class.java, "ch-10", true, "channelProfile" to "communication")
        val engine = RtcEngine.getCurrent()
        assertEquals("ch-10", engine.channel)
        assertEquals(0, engine.clientRole)
        val container = room.findViewById<FrameLayout>(R.id.local_video_view_container)

        // Uid 1 is the cast. Its video goes in the container named local_video_view_container, and
        // the cast leaving empties it.
        engine.handler.onFirstRemoteVideoDecoded(1, 640, 360, 0)
        waitUntil("the cast's video") { container.childCount == 1 }
        assertSame(container.getChildAt(0), engine.getRemoteCanvas(1).view)
        engine.handler.onUserOffline(1, Constants.USER_OFFLINE_QUIT)
        waitUntil("the video cleared") { container.childCount == 0 }
    }

    @Test
    fun inAVideoChatTheCastSeesTheUserBesideTheirPreview() {
        signInTwitter("room10c", "cast")
        val room = enter(VideoChatViewActivity::class.java, "ch-10c", false, "channelProfile" to "communication")
        val engine = RtcEngine.getCurrent()
        val preview = room.findViewById<FrameLayout>(R.id.local_video_view_container)
        val user = room.findViewById<FrameLayout>(R.id.user_video_view_container)

        // The cast sees the user (uid 10001) in the user container while the preview keeps the
        // local canvas. The user leaving empties only the user container.
        engine.handler.onFirstRemoteVideoDecoded(10001, 640, 360, 0)
        waitUntil("the user's video") { user.childCount == 1 }
        assertSame(user.getChildAt(0), engine.getRemoteCanvas(10001).view)
        assertSame(preview.getChildAt(0), engine.localCanvas.view)
        engine.handler.onUserOffline(10001, Constants.USER_OFFLINE_QUIT)
        waitUntil("the user's video gone") { user.childCount == 0 }
        assertEquals(1, preview.childCount)

        // 相手のカメラOFF: the cast streams without the user's video.
        val voiceOnly = enter(VideoChatViewActivity::class.java, "ch-10d", false, "channelProfile" to "communication", "userVoiceOnly" to true)
        RtcEngine.getCurrent().handler.onFirstRemoteVideoDecoded(10002, 640, 360, 0)
        idle()
        assertEquals(0, voiceOnly.findViewById<FrameLayout>(R.id.user_video_view_container).childCount)
        assertNull(RtcEngine.getCurrent().getRemoteCanvas(10002))
    }

    /**
     * The text of each tile's first TextView, or null for a tile without one; every grid child
     * must be a ViewGroup.
     */
    private fun GridLayout.names() = (0 until childCount).map { i ->
        val tile = getChildAt(i) as ViewGroup
        (0 until tile.childCount).map { tile.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()?.text?.toString()
    }

    @Test
    fun aGroupRoomShowsATilePerUserAndObeysTheCast() {
        val uid = signInTwitter("room11", "user")
        val room = enter(GroupVideoViewActivity::class.java, "ch-11", true, "channelProfile" to "communication")
        val engine = RtcEngine.getCurrent()
        assertEquals("ch-11", engine.channel)
        val grid = room.findViewById<GridLayout>(R.id.group_video_grid)

        // A first audio frame is enough to add a tile. Tiles appear in arrival order, each named
        // after the seeded student with that uid.
        engine.handler.onFirstRemoteAudioFrame(501, 0)
        engine.handler.onFirstRemoteAudioFrame(502, 0)
        waitUntil("two named tiles") { grid.names() == listOf("さくら", "はると") }
        assertNotNull(engine.getRemoteCanvas(502))
        engine.handler.onUserOffline(501, Constants.USER_OFFLINE_QUIT)
        waitUntil("the tile removed") { grid.names() == listOf("はると") }

        // Peer messages need no channel, so this peer never joins. "warning" shows an alert and
        // keeps the room open, while "exit" closes it with RESULT_OK and LEAVE_STATUS "exit".
        val cast = Peer("cast-11")
        cast.tell(uid, "warning")
        waitForDialog("違反行為が確認されました。繰り返し行った場合、強制的に終了され、ポイントは返還されません。").tap(AlertDialog.BUTTON_POSITIVE)
        assertFalse(room.isFinishing)
        cast.tell(uid, "exit")
        waitUntil("the room closed") { room.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
        assertEquals("exit", shadowOf(room).resultIntent.getStringExtra("LEAVE_STATUS"))
    }

    @Test
    fun theGroupRoomsLabelsStartWithTheLiveAndErrorsCloseIt() {
        signInTwitter("room11b", "user")
        // With the start an hour away, bad reports show no label and post no logs, as the ch-11b
        // count below confirms.
        val early = enter(GroupVideoViewActivity::class.java, "ch-11b", true, "diffStartTime" to 3600.0)
        repeat(4) { RtcEngine.getCurrent().handler.onNetworkQuality(0, 5, 5) }
        idle()
        assertEquals(View.INVISIBLE, early.findViewById<View>(R.id.video_error_text).visibility)

        // acceptNetworkQuality is 2 here, and the test waits for room.isStarted before sending any
        // reports.
        val room = enter(GroupVideoViewActivity::class.java, "ch-11c", true, "acceptNetworkQuality" to 2)
        val handler = RtcEngine.getCurrent().handler
        val label = room.findViewById<TextView>(R.id.video_error_text)
        waitUntil("the live started") { room.isStarted }
        // These reports leave the label hidden. Then (1, 0) turns it red and (1, 1) hides it
        // again, and four NetworkQuality logs are expected for ch-11c.
        repeat(3) { handler.onNetworkQuality(0, 2, 1) }
        handler.onNetworkQuality(9, 5, 5)
        idle()
        assertEquals(View.INVISIBLE, label.visibility)
        handler.onNetworkQuality(0, 1, 0)
        waitUntil("the red label") { label.visibility == View.VISIBLE }
        label.shows(unstable, Color.RED)
        handler.onNetworkQuality(0, 1, 1)
        waitUntil("the label hidden") { label.visibility == View.INVISIBLE }
        waitUntil("a log per bad report") { qualityLogs("ch-11c") == 4 }
        assertEquals(0, qualityLogs("ch-11b"))

        // The same error path as the broadcast: an alert, a live log, and the room finishes once
        // the alert's button is pressed.
        handler.onError(17)
        val alert = waitForDialog(networkError)
        assertEquals("接続エラー", shadowOf(alert).title.toString())
        waitUntil("the live log") { backend.liveLogs.any { it["message"] == "Other-error-errorCode-17" && it["channel_name"] == "ch-11c" } }
        alert.tap(AlertDialog.BUTTON_POSITIVE)
        assertTrue(room.isFinishing)
    }
}
