/*
 * Caches a cell's label and value views so getView skips lookups.
 */
package jp.fendano

import android.widget.TextView

data class CastEditViewHolder (
    val editLable: TextView,
    val editValue: TextView
)
