/*
 * Holds one list row's name, start time, image and enter-button views.
 */
package jp.fendano

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * Data class equality compares these four view references.
 */
data class CastLiveListViewHolder(
    val castNameView: TextView,
    val startTimeView: TextView,
    val castImageView: ImageView,
    val enterLiveButton: Button
)
