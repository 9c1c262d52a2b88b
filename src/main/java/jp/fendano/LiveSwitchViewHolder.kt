/*
 * Holds the label and switch of one toggle row in the edit list.
 */
package jp.fendano

import android.widget.Switch
import android.widget.TextView

data class LiveSwitchViewHolder (
    val editLable: TextView,
    val switch: Switch
)
