/*
 * Builds list rows for lives on sale. Each item gets either an auction layout or a non-auction
 * layout, chosen by its type. The adapter holds the list itself and replaces it as a whole through
 * updateItems, which triggers a redraw. Each row reads start_time as a Tokyo-zone timestamp, then
 * fills in the price, the remaining time, an optional voice-only badge and a circular cast image.
 * Auction rows also show the bid count.
 */
package jp.fendano

import android.content.Context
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
import jp.fendano.util.formatTime
import jp.fendano.util.showCircleImage

class OnSellLiveListAdapter(context: Context, resource: Int, private var liveList: List<Live>) : ArrayAdapter<List<Live>>(context, resource) {

    private var inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

    override fun getCount(): Int {
        // The row count comes from liveList, not from ArrayAdapter's internal array, which this
        // class never fills; getView reads items from the same list.
        return this.liveList.size
    }

    /**
     * Swaps the list reference and notifies the ListView, which then calls getCount and getView
     * again for the visible rows.
     */
    fun updateItems(liveList: List<Live>) {
        this.liveList = liveList
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val onSellCell: View
        // Type "0" is an auction live; each cell is inflated anew, since the two layouts differ
        if (this.liveList[position].type == "0") {
            onSellCell = this.inflater!!.inflate(R.layout.cast_live_on_sell_cell_auction, parent, false)

            val pointTextView = onSellCell.findViewById<TextView>(R.id.pointTextView)
            val startTimeTextView = onSellCell.findViewById<TextView>(R.id.startTimeTextView)
            val castImage = onSellCell.findViewById<ImageView>(R.id.castImage)
            val remainingTimeTextView = onSellCell.findViewById<TextView>(R.id.remainingTimeTextView)
            val bidNumberTextView = onSellCell.findViewById<TextView>(R.id.bidNumberTextView)
            val voiceOnlyImageView = onSellCell.findViewById<ImageView>(R.id.voiceOnlyImageView)

            val holder = AuctionLiveViewHolder(pointTextView, startTimeTextView, castImage, remainingTimeTextView, bidNumberTextView, voiceOnlyImageView)
            onSellCell.tag = holder

            // Server timestamps are read as Asia/Tokyo wall-clock time. Any exception from the
            // parse is caught and printed, leaving liveDate null rather than failing the row.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            simpleDateFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")

            var liveDate: Date? = null
            try {
                liveDate = simpleDateFormat.parse(this.liveList[position].start_time)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The display formatter keeps the device's default time zone and locale. With duration
            // 60 the label ends in 〜60分間; if parsing failed, the date part is dropped and only
            // 〜60分間 remains.
            val simpleDate = SimpleDateFormat("M/d HH:mm")
            holder.startTimeView.text = (liveDate?.let { simpleDate.format(it) } ?: "") + "〜" + this.liveList[position].duration + "分間"
            holder.pointTextView.text = "価格: " + this.liveList[position].current_price + " pt"
            holder.remainingTime.text = "残り時間: " + formatTime(this.liveList[position].remaining_time)
            holder.bidNumber.text = "入札件数: " + this.liveList[position].bid_num
            // The badge is only ever made visible here; because each row is freshly inflated, no
            // earlier item's visibility carries over.
            if (this.liveList[position].voice_only || this.liveList[position].user_voice_only) {
                holder.voiceOnlyImageView.visibility = View.VISIBLE
            }
            showCircleImage(this.liveList[position].image, holder.castImageView)
        } else {
            // Non-auction rows follow the same steps as auction rows, minus the bid count view.
            onSellCell = this.inflater!!.inflate(R.layout.cast_live_on_sell_cell_not_auction, parent, false)

            val pointTextView = onSellCell.findViewById<TextView>(R.id.pointTextView)
            val startTimeTextView = onSellCell.findViewById<TextView>(R.id.startTimeTextView)
            val castImage = onSellCell.findViewById<ImageView>(R.id.castImage)
            val remainingTimeTextView = onSellCell.findViewById<TextView>(R.id.remainingTimeTextView)
            val voiceOnlyImageView = onSellCell.findViewById<ImageView>(R.id.voiceOnlyImageView)
            val holder = NotAuctionLiveViewHoler(pointTextView, startTimeTextView, castImage, remainingTimeTextView, voiceOnlyImageView)
            onSellCell.tag = holder

            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            simpleDateFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")

            var liveDate: Date? = null
            try {
                liveDate = simpleDateFormat.parse(this.liveList[position].start_time)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val simpleDate = SimpleDateFormat("M/d HH:mm")
            holder.startTimeView.text = (liveDate?.let { simpleDate.format(it) } ?: "") + "〜" + this.liveList[position].duration + "分間"
            holder.pointTextView.text = "価格: " + this.liveList[position].current_price + " pt"
            holder.remainingTime.text = "残り時間: " + formatTime(this.liveList[position].remaining_time)
            if (this.liveList[position].voice_only || this.liveList[position].user_voice_only) {
                holder.voiceOnlyImageView.visibility = View.VISIBLE
            }
            showCircleImage(this.liveList[position].image, holder.castImageView)
        }
        return onSellCell
    }
}
