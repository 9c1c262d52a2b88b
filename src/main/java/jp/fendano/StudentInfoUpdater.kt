/*
 * Fetches one student's info by uid and shows it in the activity's views. It is a () -> Unit, so
 * it can be passed wherever such a function is expected; the request runs on the calling thread.
 */
package jp.fendano

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import jp.fendano.api.APIClient

class StudentInfoUpdater(
    private val activity: GroupVideoViewActivity, private val uid: Int,
    private val nameTextView: TextView, private val targetView: RelativeLayout,
    private val userImageView: ImageView
): () -> Unit {
    override fun invoke() {
        try {
            val response = APIClient.studentInfo(uid)
            if (response.body() != null) {
                // Views may only be changed on the UI thread, so all updates go through
                // runOnUiThread.
                activity.runOnUiThread {
                    if (response.body()!!.name != null) {
                        nameTextView.text = response.body()!!.name
                        targetView.addView(nameTextView)
                    }
                    // The image is loaded only when the activity reports isUser; the name is shown
                    // in either case.
                    if (activity.isUser) {
                        if (response.body()!!.image != null) {
                            Picasso.get().load(response.body()!!.image).fit().centerCrop()
                                .into(userImageView)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failed request is printed and leaves the views untouched.
            println(e)
        }

    }
}
