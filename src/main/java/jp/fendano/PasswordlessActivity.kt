/*
 * Signs a user in by email, either through a Firebase email sign-in link or with email and
 * password, then registers the Firebase ID token with the app's server. The send button first asks
 * Firebase which sign-in methods the address has. Link-only accounts get a link mailed; any other
 * result reveals password fields and rebinds the button to account creation, which falls back to
 * password sign-in when the address is taken. Each success fetches a fresh ID token for
 * loginLogic. The DataSave preferences keep the address between sending a link and opening it,
 * plus a status key that onResume uses to skip this screen.
 */
package jp.fendano

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthActionCodeException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException

import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import jp.fendano.util.WithLIVEHost

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_passwordless.*

import org.jetbrains.anko.alert

/**
 * Implements View.OnClickListener only for the sign-out button; the send button uses its own
 * lambda, which onSendLinkClicked may replace.
 */
class PasswordlessActivity : BaseActivity(), View.OnClickListener {

    /**
     * Address the last sign-in link was mailed to. It is written to the saved state bundle and put
     * back into the email field when the screen is recreated.
     */
    private var pendingEmail: String = ""
    /**
     * Full URL of the most recent sign-in link taken from an incoming intent.
     */
    private var emailLink: String = ""

    /**
     * Assigned in onCreate before checkIntent runs, because intentHasEmailLink needs it; onResume
     * assigns it again.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passwordless)
        supportActionBar!!.title="メールアドレスログイン"

        // Buttons
        auth = FirebaseAuth.getInstance()
        // The first tap runs onSendLinkClicked. That method may replace this listener with one
        // that calls createAccount, so later taps skip the method lookup.
        findViewById<Button>(R.id.passwordlessSendEmailButton).setOnClickListener { onSendLinkClicked() }
        findViewById<Button>(R.id.signOutButton).setOnClickListener(this)

        // Restore instance state
        if (savedInstanceState != null) {
            // Only the pending address is restored; emailLink is not, since a recreated screen
            // does not re-run checkIntent.
            pendingEmail = savedInstanceState.getString(KEY_PENDING_EMAIL, null)
            fieldEmail.setText(pendingEmail)
        }

        // Check for email link in intent; a recreated screen has used its link already.
        if (savedInstanceState == null) checkIntent(intent)

        // Builds an HTML anchor to the password reset page on WithLIVEHost. The next line sets
        // LinkMovementMethod, without which the rendered link would show but not respond to taps.
        findViewById<TextView>(R.id.passwordResetLink).text = Html.fromHtml("<a href=" + WithLIVEHost + "/password_reset.html>パスワードをお忘れの方はこちら</a>")
        findViewById<TextView>(R.id.passwordResetLink).movementMethod = LinkMovementMethod.getInstance()

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PENDING_EMAIL, pendingEmail)
    }

    /**
     * Check the provided intent for a sign-in email link. If the intent has a valid sign-in link
     * then complete sign-in.
     */
    fun checkIntent(intent: Intent?) {
        // The address comes from preferences, not from pendingEmail, because the link usually
        // opens a fresh instance of this screen. If sendSignInLink never stored one, an empty
        // string is passed and Firebase decides the result.
        if (intentHasEmailLink(intent)) {
            emailLink = intent!!.data!!.toString()
            val preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
            val email = preferences.getString("login_email", "")
            signInWithEmailLink(email, emailLink)
        }
    }

    /**
     * Returns true only for a non-null intent whose data URI Firebase recognises as an email
     * sign-in link. Any other intent, including one with no data, gives false.
     */
    private fun intentHasEmailLink(intent: Intent?): Boolean {
        if (intent != null && intent.data != null) {
            val intentData = intent.data!!.toString()
            if (auth.isSignInWithEmailLink(intentData)) {
                return true
            }
        }

        return false
    }

    internal fun sendSignInLink(email: String) {
        // setHandleCodeInApp(true) is required for email-link sign-in, so the link returns to the
        // app rather than finishing in a browser. The package name is passed with
        // installIfNotAvailable false and no minimum version.
        val actionCodeSettings = ActionCodeSettings.newBuilder()
                .setAndroidPackageName(packageName, false, null)
                .setHandleCodeInApp(true)
                .setUrl("https://app-links.example")
                .build()

        hideKeyboard(fieldEmail)
        showProgressDialog()

        auth.sendSignInLinkToEmail(email, actionCodeSettings)
                .addOnCompleteListener { task ->
                    hideProgressDialog()

                    // Listener callbacks run on the main thread, so the snackbar and field error
                    // can be set directly here.
                    if (task.isSuccessful) {
                        Log.d(TAG, "Link sent")
                        showSnackbar("確認メールを送信しました")
                        val preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                        val editor = preferences.edit()

                        editor.putString("login_email", email)
                        // commit writes synchronously, so the address is on disk before the user
                        // can leave to open the mail and the link relaunches the app.
                        editor.commit()
                        pendingEmail = email

                    } else {
                        Log.w(TAG, "Could not send link", task.exception)
                        showSnackbar("メールの送信に失敗しました。再度お試しください。")

                        // Only invalid-credential failures mark the email field; other send
                        // failures show just the snackbar.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            fieldEmail.error = "メールアドレスが無効です。"
                        }
                    }
                }
    }

    private fun signInWithEmailLink(email: String, link: String) {
        hideKeyboard(fieldEmail)
        showProgressDialog()

        // Needs the same address the link was sent to. On success, the token is fetched with
        // forceRefresh true so the server receives a freshly issued token.
        auth.signInWithEmailLink(email, link)
                .addOnCompleteListener { task ->
                    hideProgressDialog()

                    if (task.isSuccessful) {
                        // Callers reach this branch only after a successful sign-in, which leaves
                        // a current user set.
                        val user = auth.currentUser!!
                        //取得したIDトークンを取得
                        user.getIdToken(true).addOnCompleteListener(OnCompleteListener { getTokenTask ->
                            if (getTokenTask.isSuccessful) {

                                val token =getTokenTask.result!!.token!!
                                loginLogic(token)

                            } else {
                                handleError(getTokenTask.exception)
                                return@OnCompleteListener
                            }

                        })

                    } else {
                        handleError(task.exception)
                    }
                }
    }

    /**
     * Can be called from loginLogic's background thread, so the dialog and alert are posted with
     * runOnUiThread. An expired or already-used link (FirebaseAuthActionCodeException) gets a
     * message asking for a new mail; any other error, including null, gets the generic retry text.
     */
    internal fun handleError(error: Exception?) {
        var errorMessage = "エラーが発生しました。再度やり直してください。"
        if (error is FirebaseAuthActionCodeException) {
            errorMessage = "リンクが無効です。もう一度確認メールを送信してください。"
        }
        runOnUiThread {
            hideProgressDialog()
            println("error: $error")
            alert(errorMessage) {
                title = "エラー"
                positiveButton("OK") { }
            }.show()
        }
    }

    private fun onSendLinkClicked() {
        val email = fieldEmail.text.toString()
        // An empty field stops here with an inline error and no Firebase call.
        if (TextUtils.isEmpty(email)) {
            fieldEmail.error = "メールアドレスを入力してください。"
            return
        } else {
            auth.fetchSignInMethodsForEmail(email)
                    .addOnSuccessListener { result ->
                        val signInMethods = result.signInMethods!!
                        // Example: methods [emailLink] send a link. Methods [password],
                        // [emailLink, password] or an empty list, as for an unknown address,
                        // reveal the password fields instead.
                        if (signInMethods.contains(EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD)
                                && !signInMethods.contains(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD)) {
                            sendSignInLink(email)
                        } else {
                            //新規登録
                            passwordFields.visibility = View.VISIBLE
                            // Captures the address typed at this moment. Later edits to the email
                            // field are not seen by createAccount through this button.
                            findViewById<Button>(R.id.passwordlessSendEmailButton).setOnClickListener { createAccount(email) }
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.e(TAG, "Error getting sign in methods for user", exception)
                        if (exception is FirebaseAuthException) {

                            // Only a malformed address gets its own message. Every other failure
                            // goes to handleError.
                            val errorCode = exception.errorCode
                            when (errorCode) {
                                "ERROR_INVALID_EMAIL" -> {
                                    hideProgressDialog()
                                    errorAlert("メールアドレスの形式が無効です")
                                }
                                else -> {
                                    hideProgressDialog()
                                    handleError(exception)
                                }
                            }
                        } else {
                            hideProgressDialog()
                            handleError(exception)
                        }
                    }

        }
    }

    /**
     * Tries to create a password account first. Each failure is mapped by its Firebase error code,
     * so an existing account is handled by signing in with the same password.
     */
    internal fun createAccount(email: String) {
        val password = fieldPassword.text.toString()
        // An empty password stops here with an inline error and no progress dialog.
        if (TextUtils.isEmpty(password)) {
            fieldPassword.error = "パスワードを入力してください。"
            return
        } else {
            showProgressDialog()

            // Passing this scopes the listener to the activity, so it is removed when the activity
            // stops.
            auth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            val user = auth.currentUser!!
                            //取得したIDトークンを取得
                            user.getIdToken(true).addOnCompleteListener(OnCompleteListener { getTokenTask ->
                                if (getTokenTask.isSuccessful) {
                                    val token = getTokenTask.result!!.token!!
                                    loginLogic(token)

                                } else {
                                    handleError(getTokenTask.exception)
                                    return@OnCompleteListener
                                }
                            })

                        } else {
                            ///アカウントがすでにある場合はログイン

                            val errorCode = (task.exception as? FirebaseAuthException)?.errorCode
                            when (errorCode) {
                                "ERROR_EMAIL_ALREADY_IN_USE" -> {
                                    // The progress dialog stays up here; signInWithPassWord shows
                                    // it again and hides it when that attempt completes.
                                    signInWithPassWord(email, password)
                                }
                                "ERROR_INVALID_EMAIL" -> {
                                    hideProgressDialog()
                                    errorAlert("メールアドレスの形式が無効です")
                                }
                                "ERROR_WEAK_PASSWORD" -> {
                                    hideProgressDialog()
                                    // This message reports Firebase's minimum password length of
                                    // six characters.
                                    errorAlert("パスワードは6文字以上で入力してください。")
                                }
                                else -> {
                                    hideProgressDialog()
                                    handleError(task.exception)
                                }
                            }
                        }
                    }
        }

    }

    /**
     * Sign in with Email and Password.
     */
    internal fun signInWithPassWord(email: String, password: String) {
        // Reached directly, or from createAccount when the address already has an account.
        showProgressDialog()

        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        val user = auth.currentUser!!
                        //取得したIDトークンを取得
                        user.getIdToken(true).addOnCompleteListener(OnCompleteListener { getTokenTask ->

                            if (getTokenTask.isSuccessful) {

                                val token =getTokenTask.result!!.token!!

                                loginLogic(token)

                            } else {
                                handleError(getTokenTask.exception)
                                return@OnCompleteListener
                            }

                        })
                    } else {
                        // A safe cast gives a null code for non-Firebase exceptions, and a null
                        // code falls through to handleError.
                        val errorCode = (task.exception as? FirebaseAuthException)?.errorCode
                        when (errorCode) {
                            "ERROR_USER_NOT_FOUND" -> errorAlert("このメールアドレスは登録されていません。新規アカウントを作成してください。")
                            "ERROR_WRONG_PASSWORD" -> errorAlert("パスワードが違います。")
                            "ERROR_INVALID_EMAIL" ->  errorAlert("メールアドレスの形式が無効です")
                            "ERROR_WEAK_PASSWORD" -> errorAlert("パスワードは6文字以上で入力してください。")
                            else -> handleError(task.exception)
                        }

                    }
                    // Runs after either branch. On success it hides the dialog before the token
                    // request and server call finish.
                    hideProgressDialog()
                }
    }



    /**
     * Posts the ID token to the server on a new thread, because the call blocks. Results are
     * applied with runOnUiThread.
     */
    internal fun loginLogic(idToken: String) {

        thread {
            try {
                val response = APIClient.postRegister(idToken, emptyMap())
                // A null body throws here and is caught below, so it reaches the same error alert
                // as a network failure.
                val res = response.body()!!

                runOnUiThread {
                    // A non-null error field from the server is shown as is, and the user stays on
                    // this screen.
                    if (res.error != null) {
                        hideProgressDialog()
                        alert(res.error!!) {
                            title = "エラー"
                            positiveButton("OK") { }
                        }.show()
                        return@runOnUiThread
                    }
                    val preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    // Stores status "user" so onResume sends a returning signed-in user straight
                    // to UserLiveListActivity. apply writes in the background, because the value
                    // is only needed on later resumes.
                    editor.putString("status", "user")
                    editor.apply()
                    val intent = Intent(this@PasswordlessActivity, UserLiveListActivity::class.java)
                    startActivity(intent)
                }
            } catch (e:Exception){
                // Also catches failures inside postRegister. handleError switches to the UI thread
                // itself.
                handleError(e)
            }
        }
    }

    /**
     * Calls alert directly, so it must run on the main thread. Every caller shown does so from a
     * Firebase listener.
     */
    internal fun errorAlert(message: String) {
        alert(message) {
            title = "エラー"
            positiveButton("OK") { }
        }.show()
    }

    private fun onSignOutClicked() {
        // Clears only the Firebase session. The DataSave status and login_email values are left as
        // they are.
        auth.signOut()
    }


    private fun showSnackbar(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Only the sign-out button is registered with this listener, so any other view id is ignored.
     */
    override fun onClick(view: View) {
        val i = view.id
        if (i == R.id.signOutButton) {
            onSignOutClicked()
        }
    }

    override fun onResume() {
        super.onResume()
        val preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
        val status = preferences.getString("status", "")

        auth = FirebaseAuth.getInstance()

        // Skips this screen only when both a stored status and a Firebase user exist. Example:
        // status "cast" with a signed-in user opens CastTopActivity, while an empty status or no
        // user keeps this screen.
        if (status == "user" &&auth.currentUser != null) {

            val intent = Intent(this, UserLiveListActivity::class.java)
            startActivity(intent)
            return
        } else if (status == "cast" && auth.currentUser != null) {
            val intent = Intent(this, CastTopActivity::class.java)
            startActivity(intent)
            return
        }


    }


    companion object {

        private const val TAG = "PasswordlessSignIn"

        /**
         * Bundle key used by onSaveInstanceState and onCreate for pendingEmail.
         */
        private const val KEY_PENDING_EMAIL = "key_pending_email"
    }
}
