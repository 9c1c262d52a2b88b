package jp.fendano

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import jp.fendano.api.APIClient
import jp.fendano.backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the backend replacement on 127.0.0.1, the app pointed at it, and the
 * manifest's launcher activity opened under Robolectric, its screen printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = BackendServer.start()
        APIClient.BASE_URL = backend.baseUrl
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("== ${activity.supportActionBar!!.title} (backend ${backend.baseUrl})")
        print(activity.window.decorView, "")
        backend.stop()
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent ") }
    }
}
