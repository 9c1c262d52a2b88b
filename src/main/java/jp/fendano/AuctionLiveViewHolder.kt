/*
 * Bundles the text and image views that show one auction entry, so code can reach them together.
 */
package jp.fendano

import android.widget.ImageView
import android.widget.TextView

data class AuctionLiveViewHolder(
    val pointTextView : TextView,
    val startTimeView : TextView,
    val castImageView : ImageView,
    val remainingTime : TextView,
    val bidNumber : TextView,
    val voiceOnlyImageView: ImageView
)
