/*
 * Signs a user in through Twitter, Facebook or a passwordless email screen, registers the account
 * with the app's server, and moves on to the user's start screen. onCreate wires the buttons, and
 * onActivityResult must forward each social SDK's result so its callback fires. Either provider's
 * token becomes a Firebase credential. Firebase then issues an ID token, and a worker thread posts
 * that token with profile fields to APIClient.postRegister. On success the "status" key in the
 * "DataSave" preferences becomes "user", which onResume reads to skip this screen when a Firebase
 * user already exists.
 */
package jp.fendano

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.TwitterAuthProvider
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.identity.TwitterLoginButton

import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import jp.fendano.util.WithLIVEHost

import kotlin.concurrent.thread

import org.jetbrains.anko.alert

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Registered only on buttonEmailLogin in onCreate, so any other id does nothing. The email
     * path hands off entirely to PasswordlessActivity and never touches the Firebase code below.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.buttonEmailLogin) {
            val passwordlessIntent = Intent(this, PasswordlessActivity::class.java)
            startActivity(passwordlessIntent)
        }
    }

    companion object {
        private const val TAG = "TwitterLogin"
    }

    /**
     * Returns without calling super, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {
        return
    }

    /**
     * Assigned in onCreate before any callback can run. onResume, both sign-in paths and signOut
     * all read it.
     */
    lateinit var auth: FirebaseAuth
    /**
     * Created in onCreate and fed by onActivityResult. Without that forwarding, the Facebook
     * callback registered in onCreate never receives its result.
     */
    private lateinit var callbackManager: CallbackManager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.title = "ログイン"

        auth = FirebaseAuth.getInstance()

        // The SDK is initialized before setContentView so the TwitterLoginButton in the layout
        // finds a configured SDK when it is inflated.
        val config = TwitterAuthConfig(
            "YOUR_TWITTER_CONSUMER_KEY",
            "YOUR_TWITTER_CONSUMER_SECRET"
        )

        Twitter.initialize(
            TwitterConfig.Builder(this)
                .twitterAuthConfig(config)
                .build()
        )

        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.buttonEmailLogin).setOnClickListener(this)

        // On success the TwitterSession's auth token and secret later become the Firebase
        // credential in loginTwitter. On failure the user sees the generic error alert.
        findViewById<TwitterLoginButton>(R.id.buttonTwitterLogin)?.setCallback(object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                Log.d(TAG, "twitterLogin:success$result")
                handleTwitterSession(result.data)
            }

            override fun failure(exception: TwitterException) {
                Log.w(TAG, "twitterLogin:failure", exception)
                handleError(exception)
            }
        })

        callbackManager = CallbackManager.Factory.create()
        // The read permissions are set before the callback is registered.
        // handleFacebookAccessToken later reads the email and name back from the Firebase user.
        findViewById<LoginButton>(R.id.buttonFacebookLogin).apply {
            setReadPermissions("email", "public_profile")
        }
        findViewById<LoginButton>(R.id.buttonFacebookLogin).registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {

                override fun onSuccess(loginResult: LoginResult) {
                    Log.d(TAG, "facebook:onSuccess:$loginResult")
                    handleFacebookAccessToken(loginResult.accessToken)
                }

                // A cancel only logs. No progress dialog has been shown yet on this path, so there
                // is nothing to hide.
                override fun onCancel() {
                    Log.d(TAG, "facebook:onCancel")
                }

                override fun onError(error: FacebookException) {
                    Log.d(TAG, "facebook:onError", error)
                    handleError(error)
                }
            })
        // The terms link points at the host returned by WithLIVEHost. LinkMovementMethod is
        // what makes the link respond to taps.
        findViewById<TextView>(R.id.termsText).text =
            Html.fromHtml("<a href=" + WithLIVEHost + "/terms_users.html>利用規約</a>に同意して登録")
        findViewById<TextView>(R.id.termsText).movementMethod = LinkMovementMethod.getInstance()
    }

    public override fun onResume() {
        super.onResume()
        // Both a matching status and a signed-in Firebase user are needed to leave this screen. A
        // missing key reads as the default, which matches neither branch. For example, status
        // "cast" with currentUser set opens CastTopActivity, while "cast" with no user stays here.
        val prefs = getSharedPreferences("DataSave", Context.MODE_PRIVATE)
        val status = prefs.getString("status", "")
        if (status == "user" && auth.currentUser != null) {
            startActivity(Intent(this@LoginActivity, UserLiveListActivity::class.java))
        }
        if (status == "cast" && auth.currentUser != null) {
            startActivity(Intent(this@LoginActivity, CastTopActivity::class.java))
        }

    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both SDKs start their login screens for a result and each checks the request code.
        // Forwarding to both is how whichever SDK started the flow gets its outcome.
        findViewById<TwitterLoginButton>(R.id.buttonTwitterLogin).onActivityResult(requestCode, resultCode, data)
        // Pass the activity result to the Facebook callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleTwitterSession(session: TwitterSession) {
        // Shows the dialog that the later success, error and server-error steps hide.
        showProgressDialog()
        val client = TwitterAuthClient()
        // The email lookup is best effort. On failure, login continues with a null email, so
        // Firebase sign-in still happens and the register body simply lacks an email.
        client.requestEmail(session, object: Callback<String>(){
            override fun failure(exception: TwitterException?) {
                loginTwitter(session, null)
            }

            override fun success(result: Result<String>?) {
               loginTwitter(session, result?.data)
            }

        })
    }

    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:$token")
        showProgressDialog()
        val credential = FacebookAuthProvider.getCredential(token.token)
        // The listener is scoped to this activity, so the Task API drops it if the activity stops
        // before sign-in completes.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "signInWithCredential:success")
                    val user = auth.currentUser
                    // Name, email and photo come from the Firebase user created by this sign-in,
                    // not from the Facebook LoginResult.
                    loginFacebook(user!!.displayName, user.email, user.photoUrl)
                } else {
                    handleError(task.exception)
                }
            }
    }

    private fun loginFacebook(name: String?, email: String?, image: Uri?) {
        val user = auth.currentUser
        // Passing true forces a fresh ID token rather than a cached one. The server receives this
        // token as the caller's identity.
        user!!.getIdToken(true)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val idToken = task.result!!.token
                    // The network call runs off the main thread and pushes UI work back with
                    // runOnUiThread. handleError switches to the main thread itself, so the catch
                    // can call it directly.
                    thread {
                        try {
                            val myName = name ?: "guest"

                            // Using += on a read-only Map builds a new map, which is why body is a
                            // var. For example, a null name with an email and no image gives the
                            // keys name ("guest") and email only.
                            var body : Map<String, Any> = mapOf("name" to myName)
                            email?.let{
                                body += ("email" to email)
                            }
                            image?.let{
                                body += ("image" to image)
                            }
                            // The !! on body() makes an empty HTTP body throw, and the catch turns
                            // that into the generic error alert.
                            val response =
                                APIClient.postRegister(idToken!!, body).body()!!
                            runOnUiThread {
                                // A non-null server error signs out of Firebase and Twitter and
                                // shows the server's own message. It returns before status is
                                // saved, so onResume will not skip this screen later.
                                response.error?.let {
                                    signOut()
                                    hideProgressDialog()
                                    alert (it) {
                                        title = "エラー"
                                        positiveButton("OK") {}
                                    }.show()
                                    return@runOnUiThread
                                }
                                // Saving "user" is what lets onResume route straight to
                                // UserLiveListActivity on later visits. apply writes the change in
                                // the background.
                                val prefs =
                                    getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                                val editor = prefs.edit()
                                editor.putString("status", "user")
                                editor.apply()
                                val intent =
                                    Intent(this@LoginActivity, UserLiveListActivity::class.java)
                                startActivity(intent)
                            }
                        } catch (e: Exception) {
                            handleError(e)
                        }
                    }
                } else {
                    handleError(task.exception)
                }
            }
    }

    private fun loginTwitter(session: TwitterSession, email: String?) {
        // Follows the same flow as loginFacebook, but here the Firebase sign-in happens inside
        // this method. The register body carries the Twitter token and secret instead of a name
        // and image.
        val credential = TwitterAuthProvider.getCredential(
            session.authToken.token,
            session.authToken.secret)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    user!!.getIdToken(true)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                val idToken = task.result!!.token
                                thread {
                                    try{
                                        // For example, with an email from requestEmail the body
                                        // has access_token, secret and email; without one, it has
                                        // only the first two keys.
                                        var body : Map<String, Any> = mapOf(
                                            "access_token" to session.authToken.token,
                                            "secret" to session.authToken.secret
                                        )
                                        email?.let{
                                            body += ("email" to email)
                                        }
                                        val response =
                                            APIClient.postRegister(idToken!!, body).body()!!
                                        runOnUiThread {
                                            // Same server-error handling as in loginFacebook: it
                                            // signs out, shows the server's message and leaves
                                            // status unsaved.
                                            response.error?.let {
                                                signOut()
                                                hideProgressDialog()
                                                alert (it) {
                                                    title = "エラー"
                                                    positiveButton("OK") {}
                                                }.show()
                                                return@runOnUiThread
                                            }
                                            val prefs =
                                                getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                                            val editor = prefs.edit()
                                            editor.putString("status", "user")
                                            editor.apply()
                                            val intent =
                                                Intent(this@LoginActivity, UserLiveListActivity::class.java)
                                            startActivity(intent)
                                        }
                                    } catch (e: Exception) {
                                        handleError(e)
                                    }
                                }
                            } else {
                                handleError(task.exception)
                            }
                        }
                } else {
                    handleError(task.exception)
                }
            }
    }

    /**
     * Called when the server rejects registration. It clears the Firebase user and the stored
     * Twitter session, so the next onResume finds no user and stays here.
     */
    fun signOut() {
        // Firebase sign out
        auth.signOut()

        // Twitter sign out
        TwitterCore.getInstance().sessionManager.clearActiveSession()
    }

    /**
     * The alert text is fixed whatever error is passed in. Wrapping the alert in runOnUiThread
     * lets the worker threads in loginFacebook and loginTwitter call this directly.
     */
    fun handleError(error: Exception?) {
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK") {}
            }.show()
        }
    }

}
