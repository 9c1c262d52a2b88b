/*
 * Shows chat messages as rows of sender name and comment text. The adapter keeps its own chatList
 * instead of the ArrayAdapter storage, so getCount and getView both read that list. updateItems
 * replaces the list and refreshes the view. Rows are recycled by storing a view holder in each
 * view's tag.
 */
package jp.fendano

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import jp.fendano.model.ChatMessage

class ChatMessageListAdapter(
    context: Context,
    resource: Int,
    private var chatList: List<ChatMessage>
) : ArrayAdapter<List<ChatMessage>>(context, resource) {
    private val inflater: LayoutInflater? =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

    override fun getCount(): Int {
        // The superclass is given no items, so the row count must come from chatList.
        return chatList.size
    }

    fun updateItems(chatList: List<ChatMessage>) {
        this.chatList = chatList
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ChatMessageListViewHolder

        if (convertView == null) {
            // A missing inflater service makes this assertion throw.
            view = inflater!!.inflate(R.layout.chat_message_cell, parent, false)
            val userName = view.findViewById<TextView>(R.id.userName)
            val messageText = view.findViewById<TextView>(R.id.messageText)
            holder = ChatMessageListViewHolder(userName, messageText)
            view.tag = holder
        } else {
            view = convertView
            // Recycled views always come from the branch above, so their tag is always a holder.
            holder = convertView.tag as ChatMessageListViewHolder
        }

        holder.userName.text = chatList[position].name
        holder.message.text = chatList[position].comment
        return view
    }
}
