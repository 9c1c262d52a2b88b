/*
 * Holds references to three text views and two image views of one row.
 */
package jp.fendano

import android.widget.ImageView
import android.widget.TextView

data class NotAuctionLiveViewHoler (
    val pointTextView: TextView,
    val startTimeView: TextView,
    val castImageView: ImageView,
    val remainingTime: TextView,
    val voiceOnlyImageView: ImageView
)
