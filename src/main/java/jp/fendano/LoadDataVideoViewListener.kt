/*
 * Dialog callback that passes the auction_id, start_time and end_time of apiResult's entry at
 * position to moveToVideoView.
 */
package jp.fendano

import android.content.DialogInterface

class LoadDataVideoViewListener(private val activity: UserLiveListActivity, private val position: Int): (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // position must be a valid index into result when the callback fires.
        val liveId = activity.apiResult!!.result[position].auction_id
        val startTime = activity.apiResult!!.result[position].start_time
        val endTime = activity.apiResult!!.result[position].end_time
        activity.moveToVideoView(liveId, startTime, endTime)
    }
}
