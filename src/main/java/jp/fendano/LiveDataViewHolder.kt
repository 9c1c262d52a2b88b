/*
 * Holds the label and value text views of one edit list row.
 */
package jp.fendano

import android.widget.TextView

data class LiveDataViewHolder(
    val editLable: TextView,
    val editValue: TextView
)
