/*
 * Robolectric tests of the cast's screens against the seeded backend: invite login, profile
 * editors, the rules for leaving the profile, the cast top with image upload, creating and
 * deleting lives, and the sold-live list. Every live time in the seed is an offset from the moment
 * the test class is built, via at(minutes). So whether a live is on sale, unpublished, ended,
 * enterable or too early depends only on those offsets. Most tests end by switching the backend to
 * error statuses and checking that the generic error alert appears. Each test signs in with
 * signInTwitter before opening a screen.
 */
package jp.fendano

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import io.agora.rtc.RtcEngine
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Calendar
import jp.fendano.backend.BackendServer
import jp.fendano.backend.CastAccount
import jp.fendano.backend.GenreEntry
import jp.fendano.backend.ListSettings
import jp.fendano.backend.LiveRecord
import jp.fendano.backend.Org
import jp.fendano.backend.Seed
import jp.fendano.backend.UserAccount
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The cast's side: invite login, profile, top menu, creating and deleting lives, the sold lives. */
class CastTest : AppTest() {
    /**
     * Taken once per test instance, so every at() offset shares one base time.
     */
    private val now = System.currentTimeMillis()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * For example, at(-120) is two hours before that base, in the backend's JST text form.
     */
    private fun at(minutes: Long) = BackendServer.jst(now + minutes * 60_000)

    /**
     * Lives of cast c1 bought by user u1, published ten hours back; capacity and the broadcast
     * flag decide which room a tap opens.
     */
    private fun sold(id: String, start: Long, capacity: Int = 1, broadcast: Boolean = false) = LiveRecord(
        id = id, castUid = "twitter-c1", buyerUid = "twitter-u1", startTime = at(start), publishedAt = at(-600),
        capacity = capacity, isBroadcast = broadcast
    )

    /**
     * s1 and s2 were published an hour ago and are on sale; d1 and d2 publish later and are
     * unpublished. p1 started two hours ago, p2 to p4 start within the five-minute entry window
     * and p5 starts a day out. enableNetworkTest makes the sold list run the last-mile test.
     */
    override fun seed() = Seed(
        organizations = listOf(Org("org1", "テスト事務所")),
        genres = listOf(GenreEntry("g1", "歌"), GenreEntry("g2", "ダンス")),
        users = listOf(UserAccount("twitter-u1", "ユーザー1")),
        casts = listOf(
            CastAccount("twitter-c1", "org1", "キャスト1", "歌", "よろしく", "自己紹介", "c1@example.com"),
            CastAccount("twitter-c2", "org1", "キャスト2"),
            CastAccount("twitter-c3", "org1", "キャスト3", email = "c3@example.com")
        ),
        lives = listOf(
            LiveRecord("s1", "twitter-c1", startTime = at(1440), publishedAt = at(-60), point = 1000),
            LiveRecord("s2", "twitter-c1", startTime = at(2880), publishedAt = at(-60), point = 2000),
            LiveRecord("d1", "twitter-c1", startTime = at(4320), publishedAt = at(1440), point = 3000),
            LiveRecord("d2", "twitter-c1", startTime = at(5760), publishedAt = at(2880), point = 4000),
            sold("p1", -120), sold("p2", 2), sold("p3", 3, capacity = 4), sold("p4", 4, broadcast = true), sold("p5", 1440)
        ),
        settings = ListSettings(enableNetworkTest = true)
    )

    /**
     * Looks up the backend's cast record by the token that BackendServer.tokenOf gives the uid.
     */
    private fun cast(uid: String) = backend.casts.getValue(BackendServer.tokenOf(uid))

    /**
     * performItemClick needs a row view, so one is built first.
     */
    private fun ListView.tap(position: Int) = performItemClick(row(position), position, 0)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun inviteLinkShowsTheOrganizationAndTwitterLoginRegistersTheCast() {
        // Opens the login screen from a VIEW intent whose id parameter carries the organization
        // id.
        fun open(id: String) = Robolectric.buildActivity(CastLoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/cast?id=$id"))).setup().get()
        // An unknown organization gets the wrong-id message and an invisible login button.
        val wrong = open("org9")
        waitUntil("wrong-id message") { wrong.window.decorView.text(R.id.organizationName) == "管理者IDが違います。招待リンクを再度ご確認ください。" }
        assertEquals(View.INVISIBLE, wrong.findViewById<View>(R.id.buttonCastTwitterLogin).visibility)

        // c9 is not in the seed, so this login registers a new cast under org1 with the given
        // email.
        TwitterLoginButton.setAccount("c9", "secret", "c9@example.com")
        val login = open("org1")
        waitUntil("organization name") { login.window.decorView.text(R.id.organizationName) == "テスト事務所様" }
        login.findViewById<TwitterLoginButton>(R.id.buttonCastTwitterLogin).performClick()
        waitUntil("profile screen") { shadowOf(login).peekNextStartedActivity() != null }
        val next = nextStarted(login)!!
        assertEquals(CastEditActivity::class.java.name, next.component!!.className)
        // A first registration goes on to the profile with isFirst set to "1" and saves the "cast"
        // status.
        assertEquals("1", next.getStringExtra("isFirst"))
        assertEquals("org1", cast("twitter-c9").organizationId)
        assertEquals("c9@example.com", cast("twitter-c9").email)
        assertEquals("cast", app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getString("status", null))

        // An error status on the registration, then on the organization: the error alert.
        TwitterLoginButton.setAccount("c8", "secret", null)
        val failing = open("org1")
        waitUntil("organization name") { failing.window.decorView.text(R.id.organizationName) == "テスト事務所様" }
        // The organization name has already loaded, so only the registration meets the error
        // status; the fresh screen at the end fails while loading the organization.
        backendAnswersErrors()
        failing.findViewById<TwitterLoginButton>(R.id.buttonCastTwitterLogin).performClick()
        waitForDialog(errorMessage).tap(AlertDialog.BUTTON_POSITIVE)
        open("org1")
        waitForDialog(errorMessage)
    }

    @Test
    fun profileRowsOpenTheEditorsWhichSaveTheField() {
        signInTwitter("c1", "cast")
        val profile = Robolectric.buildActivity(CastEditActivity::class.java).setup().get()
        val rows = profile.findViewById<ListView>(R.id.cast_edit_list_view)
        // The profile has six rows; row 2 holds the comment.
        waitForRows(rows, 6)
        assertEquals("よろしく", rows.row(2).text(R.id.editValue))

        rows.tap(2)
        val toEdit = nextStarted(profile)!!
        assertEquals(EditActivity::class.java.name, toEdit.component!!.className)
        assertEquals("comment", toEdit.getStringExtra("key"))
        val edit = Robolectric.buildActivity(EditActivity::class.java, toEdit).setup().get()
        val field = edit.findViewById<EditText>(R.id.edit_text)
        assertEquals("よろしく", field.text.toString())
        // An empty comment is refused with a notice, and the editor stays open for the next
        // attempt.
        field.setText("")
        edit.findViewById<Button>(R.id.saveButton).performClick()
        waitForDialog("入力内容が空欄です")
        field.setText("応援ありがとう")
        edit.findViewById<Button>(R.id.saveButton).performClick()
        waitUntil("editor closes") { edit.isFinishing }
        assertEquals("応援ありがとう", cast("twitter-c1").comment)

        // Row 1 is the genre; its editor receives the field name and the current genre name.
        rows.tap(1)
        val toGenre = nextStarted(profile)!!
        assertEquals("genre", toGenre.getStringExtra("key"))
        assertEquals("歌", toGenre.getStringExtra("value"))
        val genre = Robolectric.buildActivity(GenreSelectActivity::class.java, toGenre).setup().get()
        val genres = genre.findViewById<ListView>(R.id.genreListView)
        waitForRows(genres, 2)
        // Rows follow the seed order, so row 1 is g2; the screen sends the id, and the backend
        // stores the genre's name.
        assertEquals("ダンス", genres.row(1).text(R.id.genreLabel))
        genres.tap(1)
        waitUntil("genre screen closes") { genre.isFinishing }
        assertEquals("ダンス", cast("twitter-c1").genreName)

        // An error status from the backend: the error alert, the editors stay open.
        val genreAgain = Robolectric.buildActivity(GenreSelectActivity::class.java, toGenre).setup().get()
        val genresAgain = genreAgain.findViewById<ListView>(R.id.genreListView)
        waitForRows(genresAgain, 2)
        backendAnswersErrors()
        genresAgain.tap(0)
        waitForDialog(errorMessage).tap(AlertDialog.BUTTON_POSITIVE)
        val editAgain = Robolectric.buildActivity(EditActivity::class.java, toEdit).setup().get()
        editAgain.findViewById<Button>(R.id.saveButton).performClick()
        waitForDialog(errorMessage).tap(AlertDialog.BUTTON_POSITIVE)
        assertFalse(genreAgain.isFinishing || editAgain.isFinishing)
        // Reopening the profile while the backend answers errors shows the error alert too.
        Robolectric.buildActivity(CastEditActivity::class.java).setup()
        waitForDialog(errorMessage)
    }

    @Test
    fun leavingTheProfileNeedsGenreCommentProfileAndEmail() {
        // Signs in, sets isFirst only when asked, and waits for the six rows.
        fun open(token: String, isFirst: Boolean): CastEditActivity {
            signInTwitter(token, "cast")
            val intent = Intent(app, CastEditActivity::class.java)
            if (isFirst) intent.putExtra("isFirst", "1")
            val screen = Robolectric.buildActivity(CastEditActivity::class.java, intent).setup().get()
            waitForRows(screen.findViewById(R.id.cast_edit_list_view), 6)
            return screen
        }
        // Only the name: the message of the last missing field, email.
        val empty = open("c2", true)
        // c2 has only a name, so every check fails and the alert, titled as an error, names email.
        empty.findViewById<Button>(R.id.decideButton).performClick()
        assertEquals("エラー", shadowOf(waitForDialog("メールアドレスを入力してください")).title.toString())
        // Email set, the rest missing: profile is the last one; back is held too.
        val noProfile = open("c3", true)
        // c3 has an email but no profile; back is held with the profile message, and nothing
        // starts.
        noProfile.onBackPressed()
        waitForDialog("プロフィールを入力してください")
        assertFalse(noProfile.isFinishing)
        assertNull(nextStarted(noProfile))
        // All filled: the first time goes on to the cast top, later ones just close.
        val first = open("c1", true)
        // With every field filled, the first visit goes on to the cast top, and a later back
        // simply finishes.
        first.findViewById<Button>(R.id.decideButton).performClick()
        assertEquals(CastTopActivity::class.java.name, nextStarted(first)!!.component!!.className)
        val later = open("c1", false)
        later.onBackPressed()
        assertTrue(later.isFinishing)
        assertNull(nextStarted(later))
    }

    @Test
    fun castTopShowsTheCastTweetsAndUploadsACroppedImage() {
        val uid = signInTwitter("c1", "cast")
        val controller = Robolectric.buildActivity(CastTopActivity::class.java).setup()
        val top = controller.get()
        // Waits for the share text as well, so the tweet menu has something to send.
        waitUntil("cast info") { top.window.decorView.text(R.id.castNameTextView) == "キャスト1" && top.shareText.isNotEmpty() }
        shadowOf(top).clickMenuItem(R.id.menu_cast_tweet)
        val tweet = nextStarted(top)!!
        val shareUrl = "${backend.baseUrl}cast/$uid"
        assertEquals(Intent.ACTION_VIEW, tweet.action)
        assertEquals("キャスト1のLIVEチケットを販売中！\n$shareUrl", tweet.data!!.getQueryParameter("message"))
        // No image of their own yet: the backend's placeholder shows.
        waitUntil("cast image") {
            // Each pass lets Picasso's delivery run; the backend's placeholder arrives as a
            // PicassoDrawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            top.findViewById<ImageView>(R.id.castImageView).drawable?.javaClass?.simpleName == "PicassoDrawable"
        }

        // A new device: DCIM/Camera doesn't exist yet.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertFalse(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").exists())
        top.findViewById<ImageView>(R.id.castImageView).performClick()
        val picker = shadowOf(top).nextStartedActivityForResult
        // The picker is a chooser around GET_CONTENT under request code 100.
        assertEquals(100, picker.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // Returning the picked image starts uCrop under REQUEST_CROP with that image as input.
        shadowOf(top).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(top).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        assertEquals(picked, crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))

        // The cropped four-byte file is uploaded as <uid>.jpg with the same bytes, and the cast's
        // image then points at images/<uid>.jpg.
        val cropped = File(top.filesDir, "JPEG_1_42.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(top).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)))
        waitForDialog("画像のアップロードが完了しました")
        val upload = backend.uploads.single()
        assertEquals("$uid.jpg", upload.name)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), upload.bytes)
        assertEquals("${backend.baseUrl}images/$uid.jpg", cast(uid).image)

        // An error status when the screen comes back, or opens: the error alert.
        backendAnswersErrors()
        // Coming back to the screen asks the backend again, so the error alert shows.
        controller.pause().resume()
        waitForDialog(errorMessage).tap(AlertDialog.BUTTON_POSITIVE)
        Robolectric.buildActivity(CastTopActivity::class.java).setup()
        waitForDialog(errorMessage).tap(AlertDialog.BUTTON_POSITIVE)
        // An upload the backend refuses isn't reported as done.
        shadowOf(top).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)))
        waitForDialog(errorMessage)
        // The refused upload leaves the backend with only the first one.
        assertEquals(1, backend.uploads.size)
    }

    /**
     * Form rows: 0 is the price, 1 the start time, 3 the duration, and 4, 5 and 6 the cast-voice,
     * user-voice and auction switches.
     */
    private fun form(create: CreateLiveScheduleActivity) = create.findViewById<ListView>(R.id.cast_edit_list_view)

    private fun ListView.edit(position: Int) = row(position).findViewById<EditText>(R.id.editValue)

    private fun ListView.toggle(position: Int) = row(position).findViewById<Switch>(R.id.switchButton).performClick()

    @Test
    fun castCreatesALiveWithThePickedStartTime() {
        signInTwitter("c1", "cast")
        val create = Robolectric.buildActivity(CreateLiveScheduleActivity::class.java).setup().get()
        form(create).edit(0).setText("1500")
        form(create).edit(3).setText("45")
        form(create).toggle(4)

        form(create).tap(1)
        val pick = shadowOf(create).nextStartedActivityForResult
        // The time picker is started for result under 1001, and its intent carries the year, month
        // and day.
        assertEquals(1001, pick.requestCode)
        val time = Robolectric.buildActivity(TimeSelectActivity::class.java, pick.intent).setup().get()
        time.findViewById<TimePicker>(R.id.time_picker).apply { hour = 10; minute = 30 }
        time.findViewById<Button>(R.id.saveTimeButton).performClick()
        // The picker's own result is fed back, so row 1 ends in the chosen 10:30.
        shadowOf(create).receiveResult(pick.intent, shadowOf(time).resultCode, shadowOf(time).resultIntent)
        assertTrue(form(create).row(1).text(R.id.editValue).endsWith("10:30"))
        assertTrue(form(create).row(4).findViewById<Switch>(R.id.switchButton).isChecked)

        create.findViewById<Button>(R.id.saveButton).performClick()
        waitForDialog("LIVE作成が完了しました")
        val live = backend.lives.last()
        // The expected start is the intent's date at 10:30:00, formatted as JST like the backend's
        // record.
        val start = Calendar.getInstance().apply {
            set(pick.intent.getIntExtra("year", 0), pick.intent.getIntExtra("month", 0), pick.intent.getIntExtra("day", 0), 10, 30, 0)
        }
        assertEquals(BackendServer.jst(start.timeInMillis), live.startTime)
        // The cast-voice switch alone gives voiceOnly true and type "1"; the next test's auction
        // switch gives type "0".
        assertEquals(listOf(1500, 45, true, false, "1"), listOf(live.point, live.duration, live.voiceOnly, live.userVoiceOnly, live.type))

        // Below the backend's lowest price: its message, nothing created.
        form(create).edit(0).setText("100")
        create.findViewById<Button>(R.id.saveButton).performClick()
        waitForDialog("販売価格は500pt以上にしてください。")
        assertEquals(live.id, backend.lives.last().id)
    }

    @Test
    fun liveFormRowsKeepTheLastNumberAndTheSwitchesSetTheFlags() {
        signInTwitter("c1", "cast")
        val create = Robolectric.buildActivity(CreateLiveScheduleActivity::class.java).setup().get()
        val price = form(create).edit(0)
        assertEquals("1000", price.text.toString())
        price.setText("2000")
        // Neither "20a0" nor "" parses, so the shared point value keeps 2000.
        price.setText("20a0")
        price.setText("")
        assertEquals(2000, point)
        val duration = form(create).edit(3)
        duration.setText("90")
        // "abc" does not parse either, so liveDuration stays 90.
        duration.setText("abc")
        assertEquals(90, liveDuration)
        // Each switch sets only its own flag, read here as shared values.
        form(create).toggle(5)
        assertEquals(listOf(false, true, false), listOf(castVoiceOnly, userVoiceOnly, isAuction))
        form(create).toggle(6)
        assertEquals(listOf(false, true, true), listOf(castVoiceOnly, userVoiceOnly, isAuction))

        create.findViewById<Button>(R.id.saveButton).performClick()
        waitForDialog("LIVE作成が完了しました")
        val live = backend.lives.last()
        assertEquals(listOf(2000, 90, false, true, "0"), listOf(live.point, live.duration, live.voiceOnly, live.userVoiceOnly, live.type))

        // A new form starts again from the defaults.
        Robolectric.buildActivity(CreateLiveScheduleActivity::class.java).setup()
        // Opening a new form resets the shared values to 1000, 3 and all flags off.
        assertEquals(listOf(1000, 3, false, false, false), listOf(point, liveDuration, castVoiceOnly, userVoiceOnly, isAuction))
    }

    /** Deletes the first of two lives, then the same live again from a second, stale copy of the screen. */
    private fun deleteFromList(screen: Class<out Activity>, first: String, second: String, secondPrice: String) {
        signInTwitter("c1", "cast")
        val activity = Robolectric.buildActivity(screen).setup().get()
        val stale = Robolectric.buildActivity(screen).setup().get()
        val list = activity.findViewById<ListView>(R.id.castLiveOnSellListView)
        val staleList = stale.findViewById<ListView>(R.id.castLiveOnSellListView)
        waitForRows(list, 2)
        waitForRows(staleList, 2)

        list.tap(0)
        waitForDialog("LIVEを削除しますか").tap(AlertDialog.BUTTON_POSITIVE)
        waitForDialog("LIVEの削除に成功しました。")
        waitForRows(list, 1)
        assertFalse(backend.lives.any { it.id == first })
        // After the delete, row 0 is the second live with its own price.
        assertEquals("価格: $secondPrice pt", list.row(0).text(R.id.pointTextView))

        staleList.tap(0)
        waitForDialog("LIVEを削除しますか").tap(AlertDialog.BUTTON_POSITIVE)
        // The backend no longer has the first live, so it answers not-found and the second live
        // survives.
        waitForDialog("LIVEが見つかりません。")
        assertTrue(backend.lives.any { it.id == second })

        // The backend can't be reached: the error alert.
        backend.stop()
        list.tap(0)
        waitForDialog("LIVEを削除しますか").tap(AlertDialog.BUTTON_POSITIVE)
        waitForDialog(errorMessage)
    }

    @Test
    fun livesOnSaleAreDeletedAfterConfirmation() =
        deleteFromList(CastLiveOnSellActivity::class.java, "s1", "s2", "2000")

    @Test
    fun unpublishedLivesAreDeletedAfterConfirmation() =
        deleteFromList(CastLiveUnpublishedActivity::class.java, "d1", "d2", "4000")

    /** The buyer changes his name elsewhere (user/register with a name), as the backend allows. */
    private fun renameUser(uid: String, name: String) {
        val connection = URL("${backend.baseUrl}v1/user/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", BackendServer.tokenOf(uid))
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write("name=${URLEncoder.encode(name, "UTF-8")}".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun soldLivesAreEnteredAsTheCastAndReloadedOnReturn() {
        signInTwitter("c1", "cast")
        val top = Robolectric.buildActivity(CastTopActivity::class.java).setup().get()
        top.findViewById<Button>(R.id.castLiveScheduleButton).performClick()
        // The schedule opens from the intent that the top's button started.
        val schedule = Robolectric.buildActivity(CastLiveListViewActivity::class.java, nextStarted(top)).setup().get()
        val list = schedule.findViewById<ListView>(R.id.castLiveListView)
        // p1 to p5 fill five rows; row 1 shows the buyer's name.
        waitForRows(list, 5)
        assertEquals("ユーザー1", list.row(1).text(R.id.castName))
        // p1 shows the ended label; p2 can already be entered.
        assertEquals(listOf("終了", "入室"), listOf(list.row(0).text(R.id.enterLiveButton), list.row(1).text(R.id.enterLiveButton)))
        // p1 gets the ended notice, and p5 gets the too-early notice.
        list.tap(0)
        waitForDialog("このLIVEは終了しました。")
        list.tap(4)
        waitForDialog("入室できるのはLIVE開始5分前からです。")

        var room: Intent? = null
        // Capacity 1 opens the chat room, capacity 4 the group room and the broadcast flag the
        // broadcast room, each started for result with isUser false.
        listOf(VideoChatViewActivity::class.java, GroupVideoViewActivity::class.java, LiveBroadcastsActivity::class.java)
            .forEachIndexed { i, kind ->
                list.tap(i + 1)
                // Entry waits on an asynchronous token refresh, so the test waits for a room
                // carrying this row's liveId.
                waitUntil("room of p${i + 2}") { shadowOf(schedule).peekNextStartedActivityForResult()?.intent?.getStringExtra("liveId") == "p${i + 2}" }
                val started = shadowOf(schedule).nextStartedActivityForResult
                assertEquals(kind.name, started.intent.component!!.className)
                assertEquals(schedule.videoRequestCode, started.requestCode)
                assertFalse(started.intent.getBooleanExtra("isUser", true))
                room = started.intent
            }

        // The rename happens before the return, so the reload must show the new name.
        renameUser("twitter-u1", "ユーザー改")
        shadowOf(schedule).receiveResult(room!!, Activity.RESULT_OK, Intent().putExtra("LEAVE_STATUS", "exit"))
        // The progress dialog opens after this notice, so it is looked for among the dialogs shown.
        waitUntil("notice") { ShadowDialog.getShownDialogs().any { it.isShowing && it !is ProgressDialog && it is AlertDialog && shadowOf(it).message == "LIVEが終了しました。" } }
        waitUntil("reloaded list") { list.row(1).text(R.id.castName) == "ユーザー改" }
        // The progress dialog opened for the reload closes once the list is back.
        assertFalse(schedule.progressDialog.isShowing)
    }

    @Test
    fun deniedCameraGetsTheNoticeThenTheCameraRequest() {
        signInTwitter("c1", "cast")
        // With the camera denied, onCreate shows the combined notice; its OK leads to the camera
        // notice, which asks for the camera alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val schedule = Robolectric.buildActivity(CastLiveListViewActivity::class.java).setup().get()
        waitForDialog("LIVEを配信するには、マイクとカメラへのアクセスを許可してください。").tap(AlertDialog.BUTTON_POSITIVE)
        waitForDialog("カメラへのアクセスを許可してください。").tap(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(schedule).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        schedule.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Refusing the request gives the denied wording.
        waitForDialog("カメラへのアクセスが拒否されました。LIVEを配信するには許可が必要です。")
        // Without the camera the list still loads, and no network test starts.
        waitForRows(schedule.findViewById(R.id.castLiveListView), 5)
        // No engine exists, so no test started.
        assertNull(schedule.mRtcEngine)
    }

    @Test
    fun networkTestLogsEachResultAndWarnsOutsideTheAcceptedRange() {
        signInTwitter("c1", "cast")
        val schedule = Robolectric.buildActivity(CastLiveListViewActivity::class.java).setup().get()
        // Both permissions are granted and the seed enables the test, so the engine appears after
        // the list loads.
        waitUntil("network test") { schedule.mRtcEngine != null }
        val engine = RtcEngine.getCurrent()!!
        // The engine the screen created is the one driven here; its handler takes the quality
        // results directly.
        assertSame(schedule.mRtcEngine, engine)
        assertTrue(engine.isLastmileTestEnabled)
        // Quality 0 (unknown) is waited out four times; the fifth ends the test below the range.
        repeat(4) { engine.handler.onLastmileQuality(0) }
        assertTrue(engine.isLastmileTestEnabled)
        engine.handler.onLastmileQuality(0)
        // The device here is not on Wi-Fi, so the warning suggests Wi-Fi.
        val warning = waitForDialog("「Wi-Fi」に切り替えて、もう一度お試しください。")
        assertEquals("ネットワーク不安定", shadowOf(warning).title.toString())
        assertFalse(engine.isLastmileTestEnabled)
        waitUntil("network log") { backend.networkLogs.size == 1 }
        // The log carries the quality and the check count as strings.
        assertEquals(mapOf("quality" to "0", "agoraQuorityCheckCount" to "5"), backend.networkLogs[0])

        // "もう一度確認" runs the test again; quality 3 is in range: logged, no warning.
        warning.tap(AlertDialog.BUTTON_POSITIVE)
        assertTrue(engine.isLastmileTestEnabled)
        engine.handler.onLastmileQuality(3)
        waitUntil("second network log") { backend.networkLogs.size == 2 }
        // The count is "1" because networkTest resets it for each run.
        assertEquals(mapOf("quality" to "3", "agoraQuorityCheckCount" to "1"), backend.networkLogs[1])
        assertFalse(engine.isLastmileTestEnabled)
        // A quality inside the range closes the test without a new warning.
        assertFalse(dialog()!!.isShowing)
    }
}
