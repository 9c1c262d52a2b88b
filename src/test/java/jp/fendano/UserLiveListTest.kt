/*
 * Drives UserLiveListActivity against a seeded BackendServer under Robolectric. Each test signs
 * in, opens the list, and waits for its rows. It then taps rows or buttons, answers the RtcEngine
 * last-mile probe with a chosen quality, and checks the dialogs, backend network logs and started
 * intents that follow. Start times are set relative to one captured instant, so each row falls on
 * a known side of the entry rules. reseed swaps the backend between two app calls, and the engine
 * is destroyed before each test so getCurrent sees only this test's engine.
 */
package jp.fendano

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import io.agora.rtc.RtcEngine
import java.io.File
import java.time.Duration
import jp.fendano.api.APIClient
import jp.fendano.backend.BackendServer
import jp.fendano.backend.CastAccount
import jp.fendano.backend.ForceUpdate
import jp.fendano.backend.ListSettings
import jp.fendano.backend.LiveRecord
import jp.fendano.backend.Seed
import jp.fendano.backend.UserAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Jobs 6, 7, 8 and 12: the user's live list, its permission and network checks, entering a live, logout. */
class UserLiveListTest : AppTest() {
    /**
     * The seed's first user and the buyer of every seeded live.
     */
    private val uid = "twitter-u1"
    /**
     * The 4G recommendation text, shown both after a passing line test on Wi-Fi and on tapping a
     * live.
     */
    private val recommend = "Wi-Fiよりも4G回線の方が安定して視聴できます。"
    /**
     * Read once, so all seeded start times share one reference instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * The first user's image address points at this file; the first test writes a PNG into it
     * before opening the list.
     */
    private val image = File(RuntimeEnvironment.getApplication().cacheDir, "u1.png")

    /**
     * Start time is now plus the offset in minutes; -20 gives a live that began 20 minutes ago.
     * The channel name is the id prefixed with "live-".
     */
    private fun live(id: String, minutesFromNow: Long, capacity: Int = 1, broadcast: Boolean = false, banned: List<String> = emptyList()) =
        LiveRecord(id = id, castUid = "cast1", buyerUid = uid, startTime = BackendServer.jst(now + minutesFromNow * 60_000),
            channel = "live-$id", capacity = capacity, isBroadcast = broadcast, banned = banned)

    // Rows by start: 0 ended, 1 chat, 2 broadcast, 3 group, 4 banned, 5 opens in 3 minutes, 6 tomorrow.
    private val lives = listOf(
        live("ended", -180), live("chat", -20), live("bc", -15, broadcast = true), live("group", -10, capacity = 3),
        live("banned", -5, banned = listOf(uid)), live("soon", 3), live("later", 24 * 60)
    )

    /**
     * Every 4G recommendation and network test setting is on, so both the list opening and each
     * entry run the line check. The second user has an empty image address and no lives.
     */
    override fun seed() = Seed(
        users = listOf(UserAccount(uid = uid, name = "山田", point = 120, image = "file://${image.path}"), UserAccount(uid = "twitter-u2", image = "")),
        casts = listOf(CastAccount(uid = "cast1", name = "キャストA")),
        lives = lives,
        settings = ListSettings(isRecommend4g = true, isRecommend4gEachLive = true, enableNetworkTest = true, enableNetworkTestBeforeEnterLive = true),
        buyUrl = "https://www.app.example/buy"
    )

    /**
     * Without this, an engine left by an earlier test would answer getCurrent and its last-mile
     * state would leak in.
     */
    @Before
    fun resetEngine() = RtcEngine.destroy()

    /** The backend changes between two calls of the app: a new one with this seed takes over. */
    private fun reseed(seed: Seed) {
        // The old server stops first, and the app is repointed because the new server reports its
        // own baseUrl.
        backend.stop()
        backend = BackendServer.start(seed)
        APIClient.BASE_URL = backend.baseUrl
    }

    private fun wifi(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val type = if (on) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        // The shadow connectivity manager then reports a connected Wi-Fi or mobile line to the
        // app.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * rows 0 skips the wait for screens where no rows arrive, as an empty list or a forced update.
     */
    private fun open(token: String = "u1", rows: Int = lives.size): UserLiveListActivity {
        signInTwitter(token, "user")
        val activity = Robolectric.buildActivity(UserLiveListActivity::class.java).setup().get()
        if (rows > 0) waitForRows(activity.list, rows)
        return activity
    }

    private val Activity.list: ListView get() = findViewById(R.id.userLiveListView)

    /**
     * The row view is passed along so the item click listener gets the same view and position a
     * real tap would.
     */
    private fun Activity.tapRow(position: Int) = list.performItemClick(list.row(position), position, 0)

    /** Answers the last-mile probe the app started with this quality. */
    private fun lastmile(quality: Int) {
        // The probe is answered only once the app has enabled it; idling the main looper then lets
        // the app's reaction post its dialog.
        waitUntil("last-mile test") { RtcEngine.getCurrent()?.isLastmileTestEnabled == true }
        RtcEngine.getCurrent()!!.handler.onLastmileQuality(quality)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun started(activity: Activity): Intent {
        // peek leaves the intent in place, so nextStarted can still take it.
        waitUntil("a started activity") { shadowOf(activity).peekNextStartedActivity() != null }
        return nextStarted(activity)!!
    }

    private val AlertDialog.title: String get() = shadowOf(this).title.toString()

    @Test
    fun listShowsLivesHeaderAndTheBuyLinkWhenEmpty() {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // A real 40 by 20 PNG gives Picasso something to decode from the user's image address.
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = open()
        val rows = (0 until lives.size).map { activity.list.row(it) }
        // Only row 0, which began 180 minutes ago, is marked ended; the banned row and tomorrow's
        // row still show the enter label.
        assertEquals(listOf("終了", "入室", "入室", "入室", "入室", "入室", "入室"), rows.map { it.findViewById<TextView>(R.id.enterLiveButton).text.toString() })
        assertEquals("キャストA", rows[1].findViewById<TextView>(R.id.castName).text.toString())
        assertTrue(rows[1].findViewById<TextView>(R.id.startTime).text.contains(" - "))
        val buy = activity.findViewById<TextView>(R.id.buttonLiveBuy)
        // With rows present the buy link stays hidden.
        assertEquals(View.INVISIBLE, buy.visibility)

        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        waitUntil("user info") { header.findViewById<TextView>(R.id.userPointTextView).text.isNotEmpty() }
        assertEquals("山田", header.findViewById<TextView>(R.id.userNameTextView).text.toString())
        assertEquals("120 pt", header.findViewById<TextView>(R.id.userPointTextView).text.toString())
        val userImage = header.findViewById<ImageView>(R.id.userImageView)
        // Picasso hands results over in 200 ms batches on the Android clock: let that clock run.
        waitUntil("user image") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            userImage.drawable?.javaClass?.simpleName == "PicassoDrawable"
        }

        // Every seeded live belongs to the first user, so the second user's list is empty.
        val empty = open("u2", rows = 0)
        // An empty image address: the default image, no crash.
        val emptyHeader = empty.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        waitUntil("u2 info") { emptyHeader.findViewById<TextView>(R.id.userPointTextView).text.isNotEmpty() }
        val emptyBuy = empty.findViewById<TextView>(R.id.buttonLiveBuy)
        waitUntil("buy link") { emptyBuy.visibility == View.VISIBLE }
        assertEquals(0, empty.list.adapter.count)
        emptyBuy.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chrome = waitForDialog("https://www.app.example")
        assertEquals("Chromeアプリに移動します", chrome.title)
        chrome.tap(AlertDialog.BUTTON_POSITIVE)
        // The dialog's positive button starts a view of this address.
        assertEquals("https://www.app.example", nextStarted(empty)!!.dataString)
    }

    @Test
    fun forceUpdateShowsTheBackendsMessage() {
        // With a forced update the list never loads, so the adapter stays null and open must not
        // wait for rows.
        reseed(seed().copy(forceUpdate = ForceUpdate("アップデートのお知らせ", "新しいバージョンをインストールしてください。", "https://store.example/app")))
        val activity = open(rows = 0)
        val alert = waitForDialog("新しいバージョンをインストールしてください。")
        assertEquals("アップデートのお知らせ", alert.title)
        assertNull(activity.list.adapter)
        alert.tap(AlertDialog.BUTTON_POSITIVE)
        val intent = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://store.example/app", intent.dataString)
    }

    @Test
    fun aMissingPermissionGetsItsNoticesAndNoNetworkTest() {
        // Only the camera is denied. The first notice names both microphone and camera, and no
        // engine is created, so no line test runs.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val activity = open()
        val notice = waitForDialog("LIVEに参加するには、マイクとカメラへのアクセスを許可してください。")
        assertEquals("お知らせ", notice.title)
        assertNull(RtcEngine.getCurrent())
        notice.tap(AlertDialog.BUTTON_POSITIVE)
        waitForDialog("カメラへのアクセスを許可してください。").tap(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // -1 is PERMISSION_DENIED; idling lets the result handler show its refusal dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idle()
        waitForDialog("カメラへのアクセスが拒否されました。LIVEに参加するには許可が必要です。")
    }

    @Test
    fun networkTestAlertsOnABadLineRetriesAndRecommends4G() {
        wifi(true)
        open()
        // Quality 5 leads to the unstable alert and a network log with that quality. The probe is
        // stopped while the alert is up and restarted by its positive button, and a later 3 gives
        // the 4G recommendation instead.
        lastmile(5)
        val unstable = waitForDialog("「4G」に切り替えて、もう一度お試しください。")
        assertEquals("ネットワーク不安定", unstable.title)
        waitUntil("network log") { backend.networkLogs.any { it["quality"] == "5" } }
        assertFalse(RtcEngine.getCurrent()!!.isLastmileTestEnabled)
        unstable.tap(AlertDialog.BUTTON_POSITIVE)
        assertTrue(RtcEngine.getCurrent()!!.isLastmileTestEnabled)
        lastmile(3)
        assertEquals("推奨環境は「4G」", waitForDialog(recommend).title)
    }

    @Test
    fun tappingALiveChecksTheLineAndOpensTheRoomOfItsKind() {
        wifi(true)
        val activity = open()
        // Row 1 on Wi-Fi shows the per-live recommendation before probing. After quality 6 and its
        // alert, the chat room still opens, flagged for low video quality.
        activity.tapRow(1)
        val notice = waitForDialog(recommend)
        assertEquals("推奨環境は「4G」", notice.title)
        notice.tap(AlertDialog.BUTTON_POSITIVE)
        lastmile(6)
        waitForDialog("「4G」に切り替えて、もう一度お試しください。").tap(AlertDialog.BUTTON_POSITIVE)
        val chat = started(activity)
        assertEquals(VideoChatViewActivity::class.java.name, chat.component!!.className)
        assertEquals("live-chat", chat.getStringExtra("channelName"))
        assertTrue(chat.getBooleanExtra("isUser", false))
        assertTrue(chat.getBooleanExtra("isLowVideoQuality", false))
        // The log names the live by its id, not by its channel.
        waitUntil("network log") { backend.networkLogs.any { it["channelName"] == "chat" } }

        // On a mobile line no recommendation appears and quality 2 opens the room directly. Row 2
        // is the broadcast and row 3 the group live with capacity 3.
        wifi(false)
        for ((row, kind) in listOf(2 to LiveBroadcastsActivity::class.java, 3 to GroupVideoViewActivity::class.java)) {
            activity.tapRow(row)
            lastmile(2)
            val intent = started(activity)
            assertEquals(kind.name, intent.component!!.className)
            assertEquals(lives[row].channel, intent.getStringExtra("channelName"))
            assertFalse(intent.getBooleanExtra("isLowVideoQuality", true))
        }

        // Dropping the ended live makes the reload after the result show one row fewer, which
        // proves the list came back from the new backend.
        reseed(seed().copy(lives = lives.drop(1)))
        shadowOf(activity).receiveResult(chat, Activity.RESULT_OK, Intent().putExtra("LEAVE_STATUS", "exit"))
        // The reload's progress dialog covers the alert until the list is back.
        waitForRows(activity.list, lives.size - 1)
        // An exit status from the room leads to the notice that the cast ended the live.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && it is AlertDialog && shadowOf(it).message == "キャストによりLIVEが終了されました。" })
    }

    @Test
    fun entryIsRefusedByTimeBanAndServerError() {
        val activity = open()
        // The ended row and tomorrow's row are refused on the device with no probe. The banned row
        // passes the probe and is refused by the server.
        activity.tapRow(0)
        waitForDialog("このLIVEは終了しました。").tap(AlertDialog.BUTTON_POSITIVE)
        activity.tapRow(6)
        waitForDialog("入室できるのはLIVE開始5分前からです。").tap(AlertDialog.BUTTON_POSITIVE)

        activity.tapRow(4)
        lastmile(1)
        assertEquals("エラー", waitForDialog("違反行為があったため、再入室できません。").title)

        // Row 5 is now bought by the second user, so the server refuses it, then the buy address
        // is offered and no room opens.
        reseed(seed().copy(lives = lives.map { if (it.id == "soon") it.copy(buyerUid = "twitter-u2") else it }))
        activity.tapRow(5)
        lastmile(1)
        val error = waitForDialog("このLIVEは購入されていません。")
        assertEquals("エラー", error.title)
        error.tap(AlertDialog.BUTTON_POSITIVE)
        waitForDialog("https://www.app.example/buy")
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun logoutFromTheDrawerSignsOutAndOpensLogin() {
        val activity = open()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        val confirm = waitForDialog("ログアウトしますか？")
        assertEquals("確認", confirm.title)
        // Confirming signs out of Firebase, destroys the engine and starts the login screen.
        confirm.tap(AlertDialog.BUTTON_POSITIVE)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(RtcEngine.getCurrent())
        assertEquals(LoginActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }
}
