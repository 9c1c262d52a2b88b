/*
 * Robolectric tests of sign-in that build LoginActivity and PasswordlessActivity, drive them
 * through their buttons and fields, then check what the app did. The checks cover the activity
 * started next, the dialogs shown, the Firebase current user, the backend's accounts and the
 * "status" saved in the "DataSave" preferences. Each provider's outcome is set before a click
 * through setAccount on the Twitter and Facebook button classes. The expected Firebase uid is the
 * provider prefix plus that account id, so "tw1" becomes "twitter-tw1", and backend accounts are
 * looked up by tokenOf(uid). Results of asynchronous flows are read through waitForStart and
 * waitForDialog rather than right after the click.
 */
package jp.fendano

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.facebook.login.widget.LoginButton
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import jp.fendano.api.APIClient
import jp.fendano.backend.BackendServer.Companion.tokenOf
import jp.fendano.backend.Seed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1-5: launch and routing, Twitter, Facebook, email/password and email-link sign-in. */
class LoginTest : AppTest() {
    /**
     * Refused users are keyed by Firebase uid, so the accounts set up later as "refused" sign in
     * as "twitter-refused" and "facebook-refused" and get this message back from registration.
     */
    override fun seed() = Seed(refusedUsers = mapOf(
        "twitter-refused" to "このアカウントは利用停止中です。",
        "facebook-refused" to "このアカウントは利用停止中です。"))

    /**
     * A getter, so every use calls FirebaseAuth.getInstance() afresh instead of holding one
     * reference for the whole test.
     */
    private val auth get() = FirebaseAuth.getInstance()
    /**
     * The tests read two keys from these preferences: "status", which decides routing, and
     * "login_email", which the email screen writes when it sends a link.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start and resume, so any routing done on launch
     * has already queued its start when this returns.
     */
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Class name of the next activity the given one started, or null when it started none.
     */
    private fun started(activity: Activity): String? = nextStarted(activity)?.component?.className

    /**
     * For starts that follow asynchronous sign-in. It waits on a peek, which leaves the start
     * queued, and only then reads it through started.
     */
    private fun waitForStart(activity: Activity): String? {
        waitUntil("next activity") { shadowOf(activity).peekNextStartedActivity() != null }
        return started(activity)
    }

    /** The email screen as LoginActivity's email button opens it, with this address sent. */
    private fun passwordless(email: String): PasswordlessActivity {
        // The email screen is built from the intent LoginActivity actually fired, after checking
        // that it targets PasswordlessActivity, so any extras the button adds reach the screen.
        val login = login()
        login.findViewById<Button>(R.id.buttonEmailLogin).performClick()
        val intent = nextStarted(login)!!
        assertEquals(PasswordlessActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(PasswordlessActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.fieldEmail).setText(email)
        screen.send()
        return screen
    }

    /**
     * The same button sends the address and, once the password fields show, submits the password;
     * submit relies on that.
     */
    private fun PasswordlessActivity.send() {
        findViewById<Button>(R.id.passwordlessSendEmailButton).performClick()
        waitUntil { true }
    }

    private fun PasswordlessActivity.submit(password: String) {
        findViewById<EditText>(R.id.fieldPassword).setText(password)
        send()
    }

    /**
     * Every text under a view, in tree order. Buttons and EditTexts count because they are
     * TextViews, and views that are neither text nor group add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launchShowsLoginAndRoutesBySavedStatus() {
        // A fresh start has the title set and no saved status, so nothing is started.
        val first = login()
        assertEquals("ログイン", first.supportActionBar!!.title)
        assertNull(started(first))

        // A saved status alone does not route: a Firebase user must be signed in too.
        prefs().edit().putString("status", "user").commit()
        assertNull(started(login()))

        // The second argument of signInTwitter is the role. A "user" is routed to
        // UserLiveListActivity and a "cast" to CastTopActivity, each read from a newly built
        // LoginActivity.
        signInTwitter("u1", "user")
        assertEquals(UserLiveListActivity::class.java.name, started(login()))
        signInTwitter("c1", "cast")
        assertEquals(CastTopActivity::class.java.name, started(login()))

        // The email screen routes the same way when it comes back to the front.
        val email = Robolectric.buildActivity(PasswordlessActivity::class.java).setup().get()
        assertEquals(CastTopActivity::class.java.name, started(email))
    }

    @Test
    fun twitterLoginRegistersAndOpensTheLiveList() {
        // The arguments are id, secret and email. The id becomes the uid "twitter-tw1", and the
        // email is stored on the backend account.
        TwitterLoginButton.setAccount("tw1", "secret1", "tw1@example.com")
        val login = login()
        login.findViewById<TwitterLoginButton>(R.id.buttonTwitterLogin).performClick()

        assertEquals(UserLiveListActivity::class.java.name, waitForStart(login))
        assertEquals("twitter-tw1", auth.currentUser!!.uid)
        assertEquals("tw1@example.com", backend.accounts[tokenOf("twitter-tw1")]!!.email)
        assertEquals("user", prefs().getString("status", null))
    }

    @Test
    fun facebookLoginRegistersAsGuestAndOpensTheLiveList() {
        // Facebook supplies only an id here, and the account is registered under the name "guest".
        LoginButton.setAccount("fb1")
        val login = login()
        login.findViewById<LoginButton>(R.id.buttonFacebookLogin).performClick()

        assertEquals(UserLiveListActivity::class.java.name, waitForStart(login))
        assertEquals("guest", backend.accounts[tokenOf("facebook-fb1")]!!.name)
        assertEquals("user", prefs().getString("status", null))
    }

    @Test
    fun registerErrorSignsOutAndShowsTheBackendMessage() {
        // The id "refused" yields the uid "twitter-refused", which the seed refuses. Everything
        // the sign-in set up must then be undone: the Firebase and Twitter sessions, the backend
        // account, the saved status, any started activity and the progress dialog.
        TwitterLoginButton.setAccount("refused", "secret", "refused@example.com")
        val login = login()
        login.findViewById<TwitterLoginButton>(R.id.buttonTwitterLogin).performClick()
        val alert = waitForDialog("このアカウントは利用停止中です。")
        assertEquals("エラー", shadowOf(alert).title.toString())
        assertNull(auth.currentUser)
        assertNull(TwitterCore.getInstance().sessionManager.activeSession)
        assertTrue(backend.accounts.isEmpty())
        assertNull(prefs().getString("status", null))
        assertNull(started(login))
        assertFalse(login.progressDialog.isShowing)
        alert.tap(android.app.AlertDialog.BUTTON_POSITIVE)

        // The uid "facebook-refused" is refused the same way, leaving no user and no account.
        LoginButton.setAccount("refused")
        login.findViewById<LoginButton>(R.id.buttonFacebookLogin).performClick()
        waitForDialog("このアカウントは利用停止中です。").tap(android.app.AlertDialog.BUTTON_POSITIVE)
        assertNull(auth.currentUser)
        assertTrue(backend.accounts.isEmpty())
        assertNull(started(login))

        // An error status from the backend: the error alert.
        backendAnswersErrors()
        // Fresh ids, not on the refusal list, so this failure comes from the backend's error
        // status.
        TwitterLoginButton.setAccount("tw3", "secret", null)
        login.findViewById<TwitterLoginButton>(R.id.buttonTwitterLogin).performClick()
        waitForDialog(errorMessage).tap(android.app.AlertDialog.BUTTON_POSITIVE)
        LoginButton.setAccount("fb3")
        login.findViewById<LoginButton>(R.id.buttonFacebookLogin).performClick()
        waitForDialog(errorMessage)
        assertNull(started(login))
    }

    @Test
    fun providerFailuresShowTheGenericErrorAndTwitterWithoutEmailStillRegisters() {
        val login = login()
        // An all-null account makes the provider step itself fail. Both providers then show the
        // generic message and leave no Firebase user.
        TwitterLoginButton.setAccount(null, null, null)
        login.findViewById<TwitterLoginButton>(R.id.buttonTwitterLogin).performClick()
        waitForDialog("エラーが発生しました。再度やり直してください。").tap(android.app.AlertDialog.BUTTON_POSITIVE)
        LoginButton.setAccount(null)
        login.findViewById<LoginButton>(R.id.buttonFacebookLogin).performClick()
        waitForDialog("エラーが発生しました。再度やり直してください。")
        assertNull(auth.currentUser)
        assertNull(started(login))

        // Twitter gives no email: sign-in goes on and registers without one.
        TwitterLoginButton.setAccount("tw2", "secret2", null)
        login.findViewById<TwitterLoginButton>(R.id.buttonTwitterLogin).performClick()
        assertEquals(UserLiveListActivity::class.java.name, waitForStart(login))
        // The account is registered with no email and the default name "guest".
        val user = backend.accounts[tokenOf("twitter-tw2")]!!
        assertNull(user.email)
        assertEquals("guest", user.name)
    }

    @Test
    fun emailLoginCreatesTheAccountRegistersAndOpensTheList() {
        // With an empty address the field gets an error and the password fields stay hidden.
        val screen = passwordless("")
        assertEquals("メールアドレスを入力してください。", screen.findViewById<EditText>(R.id.fieldEmail).error)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.passwordFields).visibility)

        screen.findViewById<EditText>(R.id.fieldEmail).setText("LoginTest.New@Example.com")
        screen.send()
        // An address unknown to Firebase opens the password form; submitting it creates the
        // account, registers it and routes to the list.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.passwordFields).visibility)
        screen.submit("secret123")

        assertEquals(UserLiveListActivity::class.java.name, waitForStart(screen))
        assertEquals("email-logintest.new@example.com", auth.currentUser!!.uid)
        assertEquals("logintest.new@example.com", backend.accounts[tokenOf("email-logintest.new@example.com")]!!.email)
        assertEquals("user", prefs().getString("status", null))
    }

    /**
     * The messages the UI can reach. The address is checked (and captured) when the methods are
     * fetched, so createAccount's and signInWithPassWord's invalid-email branches, the latter's weak
     * password and ERROR_USER_NOT_FOUND (the password form only follows an existing account) can't be.
     */
    @Test
    fun emailErrorCodesGetTheirMessages() {
        // An address that fails the format check gets its dialog while the sign-in methods are
        // fetched, before any password form appears.
        passwordless("not-an-email")
        waitForDialog("メールアドレスの形式が無効です")

        val weak = passwordless("logintest.weak@example.com")
        // An empty password is stopped with a field error. A 5-character one reaches Firebase and
        // comes back with the six-character minimum message.
        weak.submit("")
        assertEquals("パスワードを入力してください。", weak.findViewById<EditText>(R.id.fieldPassword).error)
        weak.submit("12345")
        waitForDialog("パスワードは6文字以上で入力してください。")
        assertNull(auth.currentUser)
        assertNull(started(weak))

        // Creating the account and then signing out leaves an existing password account with
        // nobody signed in, so the screen offers the password form for it.
        auth.createUserWithEmailAndPassword("logintest.old@example.com", "right-pass")
        auth.signOut()
        val wrong = passwordless("logintest.old@example.com")
        assertEquals(View.VISIBLE, wrong.findViewById<View>(R.id.passwordFields).visibility)
        wrong.submit("wrong-pass")
        waitForDialog("パスワードが違います。")
        assertFalse(wrong.progressDialog.isShowing)
        assertNull(auth.currentUser)
        // A wrong password leaves nothing registered with the backend.
        assertTrue(backend.accounts.isEmpty())

        // The existing account signs in with its own password and registers; an error status gets the alert.
        backendAnswersErrors()
        wrong.submit("right-pass")
        waitForDialog(errorMessage)
        assertNull(started(wrong))
        // Pointing APIClient back at the backend's base URL ends the error answers, so the same
        // password now registers and routes.
        APIClient.BASE_URL = backend.baseUrl
        wrong.submit("right-pass")
        assertEquals(UserLiveListActivity::class.java.name, waitForStart(wrong))
        assertNotNull(backend.accounts[tokenOf("email-logintest.old@example.com")])
    }

    @Test
    fun emailLinkSignsInRegistersAndTheScreenSignsOut() {
        val address = "logintest.link@example.com"
        // One link sign-in followed by sign-out sets this address up for the link flow. Sending it
        // then shows the confirmation text, keeps the password fields hidden and saves the address
        // under "login_email".
        val settings = ActionCodeSettings.newBuilder().setUrl("https://app-links.example").build()
        auth.sendSignInLinkToEmail(address, settings)
        auth.signInWithEmailLink(address, FirebaseAuth.getLastSignInLink(address)!!)
        auth.signOut()

        val screen = passwordless(address)
        assertTrue(texts(screen.window.decorView).contains("確認メールを送信しました"))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.passwordFields).visibility)
        assertEquals(address, prefs().getString("login_email", null))
        assertNull(auth.currentUser)

        // Opening the last link for the address as a VIEW intent signs in, registers and routes to
        // the list.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseAuth.getLastSignInLink(address)))
        val controller = Robolectric.buildActivity(PasswordlessActivity::class.java, link).setup()
        assertEquals(UserLiveListActivity::class.java.name, waitForStart(controller.get()))
        // Recreated (e.g. rotated), the screen doesn't use the link again.
        controller.recreate()
        waitUntil { true }
        val invalid = "リンクが無効です。もう一度確認メールを送信してください。"
        // This scans every dialog shown so far, so the invalid-link alert must not have appeared
        // even once after recreation.
        assertFalse(ShadowDialog.getShownDialogs().any { it is android.app.AlertDialog && shadowOf(it).message.toString() == invalid })
        assertEquals("email-$address", auth.currentUser!!.uid)
        assertEquals(address, backend.accounts[tokenOf("email-$address")]!!.email)
        assertEquals("user", prefs().getString("status", null))

        // The link works once; the screen's sign-out button then signs out.
        val again = Robolectric.buildActivity(PasswordlessActivity::class.java, link).setup().get()
        waitForDialog(invalid)
        assertNotNull(auth.currentUser)
        again.findViewById<Button>(R.id.signOutButton).performClick()
        assertNull(auth.currentUser)
    }
}
