/*
 * Shows the signed-in cast member's profile as a six-row list and checks required fields before
 * the screen may be left. Each onResume refreshes a Firebase ID token, fetches the profile on a
 * worker thread, then on the UI thread copies the values into the string fields and rebuilds the
 * list. Tapping a row opens an editor screen. The decide button and the back key both go through
 * moveView, which reads the same fields.
 */
package jp.fendano

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import com.google.firebase.auth.FirebaseAuth
import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import org.jetbrains.anko.alert
import kotlin.concurrent.thread

class CastEditActivity : BaseActivity() {

    /**
     * These hold the last fetched values and stay empty until the first load finishes, so moveView
     * called before then reports a missing field.
     */
    var name: String = ""
    var genreName: String = ""
    var comment: String = ""
    var profile: String = ""
    var email: String = ""
    var group: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_edit)

        supportActionBar!!.setTitle("プロフィール編集")

        val button: Button = findViewById(R.id.decideButton)
        button.setOnClickListener {
            moveView()
        }

        // The dialog is not hidden here: loadData hides it after a successful fetch, and
        // handleError hides it after a failure.
        showProgressDialog()
    }

    fun moveView() {
        // Only the exact text "1" counts as a first visit; a missing extra or any other value
        // falls through to finish().
        val isFirst: CharSequence? = intent.getCharSequenceExtra("isFirst")
        // Name and group are not checked here, so they may stay empty.
        if (genreName.isNotEmpty() && comment.isNotEmpty() && profile.isNotEmpty() && email.isNotEmpty()) {
            if (isFirst != null && isFirst.toString() == "1") {
                // The next screen is started on top of this one; this screen is not finished.
                startActivity(Intent(this, CastTopActivity::class.java))
            } else {
                finish()
            }
            return
        }

        // Each check overwrites the message, so only the last empty field in this order is
        // reported: with genre and email both empty, the email message is shown.
        var errorMessage:String = ""
        if (genreName.isEmpty()) {
            errorMessage = "ジャンルを入力してください"
        }
        if (comment.isEmpty()) {
            errorMessage = "ファンへの一言を入力してください"
        }
        if (profile.isEmpty()) {
            errorMessage = "プロフィールを入力してください"
        }
        if (email.isEmpty()) {
            errorMessage = "メールアドレスを入力してください"
        }

        alert(errorMessage) {
            title = "エラー"
            positiveButton("OK") {}
        }.show()
    }

    override fun onResume() {
        super.onResume()

        // Loading here refetches the profile each time the screen returns to the foreground, such
        // as after an editor screen below closes, so the list is rebuilt from a fresh fetch.
        loadData()
    }

    override fun onBackPressed() {
         // super is not called, so the back key leaves only through moveView and never closes the
         // screen while a required field is empty.
         moveView()
    }

    /**
     * This is reached from the token callback or the worker thread, so the dialog and alert are
     * posted to the UI thread; the exception itself is not shown.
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

    private fun loadData() {
        val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
        // Passing true forces a token refresh instead of using a cached token; currentUser must be
        // non-null or this throws.
        mAuth.currentUser!!.getIdToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result!!.token
                // fetchCastInfoList returns the response directly, so it runs on a separate
                // thread.
                thread {
                    try {
                        val response = APIClient.fetchCastInfoList(idToken!!)
                        // A null body or a failed call lands in the catch below and goes to
                        // handleError.
                        val result = response.body()!!.result
                        runOnUiThread {

                            // Only name is taken as non-null; the other fields turn null into an
                            // empty string, which moveView treats as missing.
                            name = result.name
                            genreName = result.genre_name ?: ""
                            comment = result.comment ?: ""
                            profile = result.profile ?: ""
                            email = result.email ?: ""
                            group = result.group ?: ""

                            // Row order here must match the when branches below: position 0 is
                            // name and position 5 is group.
                            val castEditInfo = mutableListOf(
                                CastDataInfo("名前", name),
                                CastDataInfo("ジャンル", genreName),
                                CastDataInfo("ファンへの一言", comment),
                                CastDataInfo("プロフィール", profile),
                                CastDataInfo("メールアドレス", email),
                                CastDataInfo("グループ名", group)
                            )
                            // Resource 0 goes unused because the adapter inflates its own cell
                            // layout.
                            val castEditAdapter = CastEditAdapter(
                                this,
                                0,
                                castEditInfo
                            )
                            val listView: ListView = findViewById(R.id.cast_edit_list_view)
                            listView.adapter = castEditAdapter
                            // The listener reads the fields when a row is tapped, so each tap
                            // sends the latest loaded value.
                            listView.setOnItemClickListener{ parent, view, position, id ->
                                when (position) {
                                    0 -> {
                                        val intent = Intent(this, EditActivity::class.java).apply {
                                            putExtra("key", "name")
                                            putExtra("value", name)
                                        }
                                        startActivity(intent)
                                    }
                                    1 -> {
                                        // Genre alone opens a selection screen instead of
                                        // EditActivity; every row passes a "key" naming the field
                                        // and its current "value".
                                        val intent = Intent(this, GenreSelectActivity::class.java).apply {
                                            putExtra("key", "genre")
                                            putExtra("value", genreName)
                                        }
                                        startActivity(intent)
                                    }
                                    2 -> {
                                        val intent = Intent(this, EditActivity::class.java).apply {
                                            putExtra("key", "comment")
                                            putExtra("value", comment)
                                        }
                                        startActivity(intent)
                                    }
                                    3 -> {
                                        val intent = Intent(this, EditActivity::class.java).apply {
                                            putExtra("key", "profile")
                                            putExtra("value", profile)
                                        }
                                        startActivity(intent)
                                    }
                                    4 -> {
                                        val intent = Intent(this, EditActivity::class.java).apply {
                                            putExtra("key", "email")
                                            putExtra("value", email)
                                        }
                                        startActivity(intent)
                                    }
                                    5 -> {
                                        val intent = Intent(this, EditActivity::class.java).apply {
                                            putExtra("key", "group")
                                            putExtra("value", group)
                                        }
                                        startActivity(intent)
                                    }
                                }
                            }
                        }

                        hideProgressDialog()
                    } catch (exception: Exception) {
                        handleError(exception)
                    }
                }
            } else {
                handleError(task.exception)
            }
        }
    }
}
