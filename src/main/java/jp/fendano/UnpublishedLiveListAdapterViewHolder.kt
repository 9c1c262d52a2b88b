/*
 * Bundles one list row's three text views and one image view into a single value.
 */
package jp.fendano

import android.widget.ImageView
import android.widget.TextView

data class UnpublishedLiveListAdapterViewHolder(
    val pointTextView: TextView,
    val startTimeView: TextView,
    val castImageView: ImageView,
    val publishTimeTextView: TextView
)
