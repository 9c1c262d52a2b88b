package jp.fendano

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.TwitterAuthProvider
import com.squareup.picasso.PicassoProvider
import jp.fendano.api.APIClient
import jp.fendano.backend.BackendServer
import jp.fendano.backend.Seed
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Base of the app's tests: the backend replacement on 127.0.0.1 with the test's seed, the app
 * pointed at it, and helpers that let the main looper run while background calls finish.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendServer

    open fun seed() = Seed()

    @Before
    fun startBackend() {
        backend = BackendServer.start(seed())
        APIClient.BASE_URL = backend.baseUrl
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        FirebaseAuth.getInstance().signOut()
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** From now on every call gets an error status (404), so Retrofit hands the app no body. */
    fun backendAnswersErrors() {
        APIClient.BASE_URL = "${backend.baseUrl}gone/"
    }

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Runs the main looper until the condition holds, while worker threads and the backend answer. */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Signs in through the Firebase stand-in as the Twitter account with this token; returns the uid. */
    fun signInTwitter(token: String, status: String): String {
        FirebaseAuth.getInstance().signInWithCredential(TwitterAuthProvider.getCredential(token, "secret"))
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE)
            .edit().putString("status", status).commit()
        return "twitter-$token"
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    val errorMessage = "エラーが発生しました。再度やり直してください。"

    fun waitForDialog(message: String): AlertDialog {
        waitUntil("dialog \"$message\"") { dialog()?.let { it.isShowing && shadowOf(it).message.toString() == message } == true }
        return dialog()!!
    }

    fun AlertDialog.tap(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun waitForRows(listView: ListView, count: Int) = waitUntil("$count rows") { listView.adapter?.count == count }

    fun ListView.row(position: Int): View {
        measure(0, 0)
        layout(0, 0, 1000, 4000)
        return adapter.getView(position, null, this)
    }
}
