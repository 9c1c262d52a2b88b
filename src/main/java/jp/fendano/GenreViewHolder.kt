/*
 * Keeps the genre label of one row so recycled rows can reuse it.
 */
package jp.fendano

import android.widget.TextView

data class GenreViewHolder(
        val genreLabel: TextView
)
