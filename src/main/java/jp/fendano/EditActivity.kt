/*
 * Edits one value and saves it to the API. The screen is filled from the intent's "value" extra,
 * and the edited text is sent under the intent's "key" extra through APIClient.updateCastInfo,
 * after a fresh Firebase ID token is fetched. On a plain success the screen closes. An error
 * message in the response body is shown in an alert, and any other failure shows a generic error.
 */
package jp.fendano

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import org.jetbrains.anko.alert
import kotlin.concurrent.thread

class EditActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        val saveButton: Button = findViewById(R.id.saveButton)
        val valueTextInput: EditText = findViewById<EditText>(R.id.edit_text)
        // Kotlin's toString on a null extra yields the text "null", so an absent extra fills the
        // field with that text.
        valueTextInput.setText(intent.getCharSequenceExtra("value").toString())

        saveButton.setOnClickListener {
            // Only a zero-length input is rejected; input made only of spaces passes.
            if(valueTextInput.text.length == 0) {
                alert("入力内容が空欄です") {
                    title = "エラー"
                    positiveButton("OK") {}
                }.show()
                return@setOnClickListener
            }
            saveValue(valueTextInput.text.toString())
        }
    }

    private fun saveValue(value: String) {
        showProgressDialog()
        val user = FirebaseAuth.getInstance().currentUser!!
        // Passing true forces a token refresh; the request then runs on a separate thread.
        user.getIdToken(true).addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
            override fun onComplete(task: Task<GetTokenResult>) {
                if (task.isSuccessful) {
                    val idToken = task.result!!.token
                    thread {
                        try {
                            val key = intent.getCharSequenceExtra("key").toString()
                            // The request body is a single entry that maps the passed key to the
                            // new text.
                            val arguments = mapOf<String, String>(key to value)
                            val response = APIClient.updateCastInfo(idToken!!, arguments)
                            hideProgressDialog()
                            // A body carrying an error shows that message; any other successful
                            // response closes the screen, and an error status goes to handleError.
                            if (response.body() != null && response.body()!!.error != null) {
                                this@EditActivity.runOnUiThread {
                                    this@EditActivity.alert(response.body()!!.error!!) {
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
        })
    }

    /**
     * Ignores the passed exception; it hides the dialog and shows the generic message on the UI
     * thread.
     */
    internal fun handleError(error: Exception?) {
        this.runOnUiThread{
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK") {}
            }.show()
        }
    }
}
