/*
 * Supplies ListView rows for a list of Live entries, each showing cast name, a time string, a
 * circular image and an enter button. updateItems replaces the list and nextIndex together, then
 * asks the list to redraw. getView builds or reuses each row through a view holder kept in the
 * row's tag.
 */
package jp.fendano

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import jp.fendano.response.Live
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.util.getTimeString
import jp.fendano.util.showCircleImage

import org.jetbrains.anko.backgroundColor

/**
 * Row count and row data come from liveList, not from the ArrayAdapter's own item storage, so rows
 * change only through updateItems.
 */
class UserLiveListAdapter(
    context: Context, resource: Int,
    private var liveList: List<Live>,
    private var nextIndex: Int?
) : ArrayAdapter<LiveMineApiResponse>(context, resource) {

    private val inflater: LayoutInflater? =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

    override fun getCount() = liveList.size

    fun updateItems(liveList: List<Live>, nextIndex: Int?) {
        this.liveList = liveList
        this.nextIndex = nextIndex
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val itemView: View
        val holder: UserLiveListViewHolder

        // A new row is inflated without attaching to the parent, and its child views are cached in
        // the tag, so a recycled row must carry a UserLiveListViewHolder tag.
        if (convertView == null) {
            itemView = inflater!!.inflate(R.layout.user_live_list_cell, parent, false)
            val castName = itemView.findViewById(R.id.castName) as TextView
            val startTime = itemView.findViewById(R.id.startTime) as TextView
            val castImage = itemView.findViewById(R.id.castImage) as ImageView
            val enterLiveButton = itemView.findViewById(R.id.enterLiveButton) as Button
            holder = UserLiveListViewHolder(castName, startTime, castImage, enterLiveButton)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as UserLiveListViewHolder
        }

        val generatedStartTime =
            getTimeString(liveList[position].start_time, liveList[position].end_time)
        // A null or empty time string shows as blank text.
        holder.startTimeView.text = if (generatedStartTime.isNullOrEmpty()) {
            ""
        } else {
            generatedStartTime
        }
        holder.castNameView.text = liveList[position].cast_name
        // A button tap is forwarded to the parent's item-click handling with this row's position
        // and id 0; this cast assumes the parent is a ListView.
        holder.enterLiveButton.setOnClickListener {
            (parent as ListView).performItemClick(it, position, 0)
        }
        // Rows before nextIndex get the gray label, rows at or after it get the orange one; with
        // nextIndex 2, rows 0 and 1 are gray and rows 2 onward orange. A null nextIndex makes
        // every row gray.
        this.nextIndex?.let {
            if (position < it) {
                holder.enterLiveButton.text = "終了"
                holder.enterLiveButton.backgroundColor = Color.LTGRAY
            } else if (position == it) {
                holder.enterLiveButton.text = "入室"
                holder.enterLiveButton.backgroundColor = Color.parseColor("#FFA500")
            } else {
                holder.enterLiveButton.text = "入室"
                holder.enterLiveButton.backgroundColor = Color.parseColor("#FFA500")
            }
        } ?: let {
            holder.enterLiveButton.text = "終了"
            holder.enterLiveButton.backgroundColor = Color.LTGRAY
        }
        showCircleImage(liveList[position].image, holder.castImageView)
        return itemView
    }
}
