/*
 * Fetches the genre list on a worker thread behind a progress dialog, then fills the list on the
 * UI thread. A tap refreshes the token and sends the chosen genre's id through updateCastInfo,
 * under the field name passed in the "key" extra. The screen closes only on a successful reply.
 * Every failure path ends in handleError's generic alert, except a server error message, which is
 * shown as it is.
 */
package jp.fendano

import android.os.Bundle
import android.widget.ListView
import com.google.firebase.auth.FirebaseAuth
import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import org.jetbrains.anko.alert
import kotlin.concurrent.thread

/**
 * Lists the genres; a tap saves the chosen one under the "key" extra and closes the screen.
 */
class GenreSelectActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_genre_select)
        supportActionBar!!.title = "ジャンル選択"

        showProgressDialog()
        thread {
            try {
                // The call passes no token; a null body fails the !! check and lands in the catch.
                val genreList = APIClient.fetchGenreList(null).body()!!.result
                runOnUiThread {
                    hideProgressDialog()
                    val listView = findViewById<ListView>(R.id.genreListView)
                    listView.adapter = GenreListAdapter(this, 0, genreList)
                    // The click listener captures this same list, so a row position maps straight
                    // to its genre.
                    listView.setOnItemClickListener { _, _, position, _ ->
                        saveValue(genreList[position].id)
                    }
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    private fun saveValue(value: String) {
        showProgressDialog()
        FirebaseAuth.getInstance().currentUser!!.getIdToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                thread {
                    try {
                        // The field name comes from the caller, for example "genre" from the
                        // profile screen, so this screen can save any field.
                        val key = intent.getCharSequenceExtra("key").toString()
                        val response = APIClient.updateCastInfo(idToken!!, mapOf(key to value))
                        hideProgressDialog()
                        // A server error text is checked before the status, so it is shown even
                        // when the status is success; a failed status without one gets the generic
                        // alert.
                        if (response.body() != null && response.body()!!.error != null) {
                            runOnUiThread {
                                alert(response.body()!!.error!!) {
                                    title = "エラー"
                                    positiveButton("OK") {}
                                }.show()
                            }
                        } else if (response.isSuccessful) {
                            finish()
                        } else {
                            handleError(null)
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

    /**
     * Reached from worker threads and the token callback, so the alert is posted to the UI thread;
     * the exception itself is not shown.
     */
    internal fun handleError(error: Exception?) {
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK") {}
            }.show()
        }
    }
}
