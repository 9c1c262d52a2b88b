/*
 * Runnable that shows an alert with the title and message of the activity's apiResult, whose OK
 * button opens that result's url through ACTION_VIEW.
 */
package jp.fendano

import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.alert

class LoadDataErrorRunnable(private val activity: UserLiveListActivity) : Runnable {
    override fun run() {
        // This throws if apiResult or its message, title or url is null.
        activity.alert(activity.apiResult!!.message!!) {
            title = activity.apiResult!!.title!!
            positiveButton("OK") {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(activity.apiResult!!.url!!))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
        }.show()
    }
}
