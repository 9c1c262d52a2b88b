/*
 * Lets a cast sign up for an organization through Twitter, with the organization id read from the
 * "id" query parameter of the URI that launched the activity. The organization is fetched on a
 * worker thread, and only a successful lookup shows its name and sets up the Twitter login button.
 * A successful Twitter login goes through handleTwitterSession and then loginTwitter. loginTwitter
 * swaps the Twitter token for a Firebase sign-in, gets a fresh Firebase ID token and posts the
 * cast registration to the backend. On success the activity saves the "cast" status and opens
 * CastEditActivity. Failures go to handleError, while a backend-reported error also signs out of
 * Firebase and Twitter.
 */
package jp.fendano

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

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

import kotlin.concurrent.thread

import org.jetbrains.anko.alert

class CastLoginActivity : BaseActivity() {

    /**
     * Assigned only in setTwitterLoginView, so loginTwitter and signOut depend on the login button
     * having been set up first.
     */
    lateinit var auth: FirebaseAuth
    /**
     * Sent as "organization_id" in the registration request.
     */
    var organizationId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_login)

        // Both non-null assertions throw when the activity starts without a data URI or without an
        // "id" parameter.
        organizationId = intent.data!!.getQueryParameter("id")!!

        // The network call runs off the main thread, and every view change is posted back through
        // runOnUiThread.
        thread {
            try {
                // A missing body makes the assertion throw, which the catch below routes to
                // handleError.
                val response = APIClient.fetchOrganization(organizationId).body()!!

                runOnUiThread {
                    val organizationName = findViewById<TextView>(R.id.organizationName)
                    // When the backend reports an error, setTwitterLoginView is never called, so
                    // the login button stays hidden.
                    if (response.error != null) {
                        organizationName.text = "管理者IDが違います。招待リンクを再度ご確認ください。"
                        Toast.makeText(this, "管理者IDが違います。", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    organizationName.text = "${response.result.name}様"
                    setTwitterLoginView()
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    /**
     * Makes the button visible, sets up the Twitter SDK and registers the login callback, all
     * before enabling the button.
     */
    fun setTwitterLoginView() {
        findViewById<TwitterLoginButton>(R.id.buttonCastTwitterLogin).visibility = View.VISIBLE
        auth = FirebaseAuth.getInstance()

        val authConfig = TwitterAuthConfig(
            "YOUR_TWITTER_CONSUMER_KEY",
            "YOUR_TWITTER_CONSUMER_SECRET"
        )

        val config = TwitterConfig.Builder(this)
            .twitterAuthConfig(authConfig)
            .build()
        // The SDK is initialized before the callback is attached, so a login result can be
        // handled.
        Twitter.initialize(config)

        // callback登録
        val buttonCastLogin = findViewById<TwitterLoginButton>(R.id.buttonCastTwitterLogin)
        buttonCastLogin?.callback = object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                handleTwitterSession(result.data)
            }

            override fun failure(exception: TwitterException) {
                handleError(exception)
            }
        }

        findViewById<TwitterLoginButton>(R.id.buttonCastTwitterLogin).isEnabled = true
    }

    private fun handleTwitterSession(session: TwitterSession) {
        showProgressDialog()

        // A failed email lookup does not stop sign-in, because loginTwitter then runs with a null
        // email.
        TwitterAuthClient().requestEmail(session, object : Callback<String>() {
            override fun failure(exception: TwitterException?) {
                println("メールアドレス取得失敗")
                loginTwitter(session, null)
            }

            override fun success(email: Result<String>?) {
                val msg = "メルアド取得成功: $email"
                println(msg)
                loginTwitter(session, email?.data)
            }
        })
    }

    private fun loginTwitter(session: TwitterSession, email: String?) {

        val credential = TwitterAuthProvider.getCredential(
            session.authToken.token,
            session.authToken.secret
        )

        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Passing true forces a token refresh, so the backend receives a current ID
                    // token.
                    auth.currentUser!!.getIdToken(true)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                val idToken = task.result!!.token
                                // The registration call runs on a new worker thread, because this
                                // listener is not tied to a background executor.
                                thread {
                                    try {
                                        var params = mapOf(
                                            "access_token" to session.authToken.token,
                                            "secret" to session.authToken.secret,
                                            "organization_id" to organizationId
                                        )
                                        // The "email" key is added only when the lookup succeeded;
                                        // otherwise the request carries the three keys above.
                                        if (email != null) {
                                            params = params + mapOf("email" to email)
                                        }
                                        val response = APIClient.postCastRegister(idToken!!, params)
                                        val e = response.body()!!.error

                                        runOnUiThread {
                                            // A backend error ends the Firebase and Twitter
                                            // sessions so that the next attempt starts clean, and
                                            // its message is shown as is.
                                            if (e != null) {
                                                signOut()
                                                hideProgressDialog()
                                                alert(e) {
                                                    title = "エラー"
                                                    positiveButton("OK") {}
                                                }.show()
                                                return@runOnUiThread
                                            }

                                            val prefs =
                                                getSharedPreferences("DataSave", MODE_PRIVATE)
                                            val editor = prefs.edit()
                                            // Records that this device is signed in as a cast.
                                            editor.putString("status", "cast")
                                            editor.apply()

                                            val intent = Intent(this, CastEditActivity::class.java)
                                            // The flag is passed as the string "1", not as a
                                            // boolean.
                                            intent.putExtra("isFirst", "1")
                                            startActivity(intent)
                                        }
                                    } catch (e: Exception) {
                                        println("エラー1")
                                        handleError(e)
                                    }
                                }
                            } else {
                                println("エラー2")
                                handleError(task.exception)
                            }
                        }
                } else {
                    println("エラー3")
                    handleError(task.exception)
                }
            }
    }

    /**
     * Safe to call from worker threads and SDK callbacks, because the dialog work is posted to the
     * UI thread, which also closes any open progress dialog.
     */
    fun handleError(error: Exception?) {
        println("エラー: $error")
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK") {}
            }.show()
        }
    }

    /**
     * Requires that auth has been assigned, since it is lateinit.
     */
    fun signOut() {
        auth.signOut()
        // twitterからもログアウト
        val twitterManager = TwitterCore.getInstance().sessionManager
        twitterManager.clearActiveSession()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Twitter login button needs this activity result to finish its flow and call the
        // success or failure callback.
        findViewById<TwitterLoginButton>(R.id.buttonCastTwitterLogin).onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }
}
