/*
 * Holds one list row's four child views, kept in the row's tag so recycled rows skip view lookups.
 */
package jp.fendano

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

data class UserLiveListViewHolder(
    val castNameView: TextView,
    val startTimeView: TextView,
    val castImageView: ImageView,
    val enterLiveButton: Button
)
