/*
 * Builds rows for unpublished lives from a list held in the adapter and replaced through
 * updateItems, which triggers a redraw. Every row uses one layout, so getView recycles convertView
 * and its tagged holder. It rewrites all four views on each bind, so no text from a previous item
 * remains.
 */
package jp.fendano

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import jp.fendano.response.Live
import jp.fendano.util.showCircleImage
import android.content.Context

class UnpublishedLiveListAdapter(context: Context, resource: Int, private var liveList: List<Live>) : ArrayAdapter<List<Live>>(context, resource) {

    private var inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

    override fun getCount(): Int {
        // The row count comes from liveList; ArrayAdapter's internal array is never filled.
        return this.liveList.size
    }

    fun updateItems(liveList: List<Live>) {
        this.liveList = liveList
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val unpublishedCell: View
        val holder: UnpublishedLiveListAdapterViewHolder
        // A new row is inflated only when the ListView has none to recycle; on reuse, the tagged
        // holder saves the findViewById lookups.
        if (convertView == null) {
            unpublishedCell = this.inflater!!.inflate(R.layout.cast_live_unpublished_cell, parent, false)

            val pointTextView = unpublishedCell.findViewById<TextView>(R.id.pointTextView)
            val startTimeTextView = unpublishedCell.findViewById<TextView>(R.id.startTimeTextView)
            val castImage = unpublishedCell.findViewById<ImageView>(R.id.castImage)
            val publishTimeTextView = unpublishedCell.findViewById<TextView>(R.id.publishTimeTextView)
            holder = UnpublishedLiveListAdapterViewHolder(pointTextView, startTimeTextView, castImage, publishTimeTextView)
            unpublishedCell.tag = holder
        } else {
            unpublishedCell = convertView
            holder = unpublishedCell.tag as UnpublishedLiveListAdapterViewHolder
        }

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        var startTime: Date? = null
        var publishTime: Date? = null
        // The two timestamps are parsed in separate try blocks, so a bad published_at still leaves
        // the start time shown, and the reverse.
        try {
            startTime = simpleDateFormat.parse(this.liveList[position].start_time)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            publishTime = simpleDateFormat.parse(this.liveList[position].published_at)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val simpleDate = SimpleDateFormat("M/d HH:mm")
        holder.startTimeView.text = (startTime?.let { simpleDate.format(it) } ?: "") + "〜" + this.liveList[position].duration + "分間"
        holder.pointTextView.text = "価格: " + this.liveList[position].current_price + " pt"
        // A publish time that failed to parse leaves only the 販売開始日: prefix. Both dates are read
        // as Tokyo time but printed in the device's default zone.
        holder.publishTimeTextView.text = "販売開始日: " + (publishTime?.let { simpleDate.format(it) } ?: "")
        showCircleImage(this.liveList[position].image, holder.castImageView)

        return unpublishedCell
    }
}
