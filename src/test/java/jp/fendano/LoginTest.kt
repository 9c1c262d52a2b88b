package jp.fendano

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {
    @Test
    fun launchRoutesASignedInUserToTheLiveList() {
        signInTwitter("u1", "user")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(UserLiveListActivity::class.java.name, nextStarted(login)!!.component!!.className)
    }
}
