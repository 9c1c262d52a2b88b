/*
 * Runs after a Firebase ID-token request and, on success, fetches the user's live list on a
 * background thread with that token, storing the response in activity.apiResult. A non-null
 * force_update makes it show an alert built from the response's message and title, whose OK opens
 * the response url. Otherwise the items go to the list adapter and the progress dialog is hidden.
 * UI work is posted back with runOnUiThread, and any exception thrown in the thread, including
 * failed null assertions, goes to handleError.
 */
package jp.fendano

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult

import jp.fendano.api.APIClient

import kotlin.concurrent.thread

import org.jetbrains.anko.alert

class UserLiveListActivityReLoadDataListener(private val activity: UserLiveListActivity) : OnCompleteListener<GetTokenResult> {
    override fun onComplete(task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            val token = task.result!!.token
            // The network call runs off the main thread, so every view change below is posted back
            // with runOnUiThread.
            thread {
                try {
                    activity.apiResult = APIClient.fetchUserLiveList(token!!).body()!!
                    if (activity.apiResult!!.force_update != null) {
                        activity.runOnUiThread {
                            activity.alert(activity.apiResult!!.message!!) {
                                title = activity.apiResult!!.title!!
                                positiveButton("OK") {
                                    val url = activity.apiResult!!.url!!
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    activity.startActivity(intent)
                                }
                            }.show()
                        }
                    } else {
                        activity.runOnUiThread {
                            activity.findViewById<TextView>(R.id.buttonLiveBuy).apply {
                                // The buy button shows only when the result list is empty, for
                                // example zero lives returned.
                                if (activity.apiResult!!.result.isEmpty()) {
                                    visibility = View.VISIBLE
                                } else {
                                    visibility = View.INVISIBLE
                                }
                            }
                            activity.liveListAdapter!!.updateItems(activity.apiResult!!.result, activity.apiResult!!.next_index)
                            activity.hideProgressDialog()
                        }
                    }
                } catch (e: Exception) {
                    activity.handleError(e)
                }
            }
        } else { // 認証エラー
            // A failed token request means no fetch happens.
            activity.handleFirebaseError(task.exception)
        }
    }
}
