/*
 * Holds the user name and message text views for one chat list row.
 */
package jp.fendano

import android.widget.TextView

data class ChatMessageListViewHolder(
            val userName: TextView,
            val message: TextView
)
