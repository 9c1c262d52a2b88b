/*
 * Receives the Firebase ID-token result. On success it starts a new thread running
 * ReLoadDataFetchTask, which keeps the network call off the main thread. On failure it passes the
 * exception to handleFirebaseError.
 */
package jp.fendano

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult

import kotlin.concurrent.thread

class ReLoadDataTokenListener(val activity : CastLiveListViewActivity) : OnCompleteListener<GetTokenResult>
{
    override fun onComplete(task: Task<GetTokenResult>)
    {
        if(task.isSuccessful)
        {
            val idToken = task.result!!.token
            thread(block = ReLoadDataFetchTask(this, idToken))
        }
        else
        {
            activity.handleFirebaseError(task.exception)
        }
    }
}
