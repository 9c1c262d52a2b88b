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
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone
import jp.fendano.response.Live
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.util.getTimeString
import jp.fendano.util.showCircleImage

/**
 * Feeds a list of Live items to rows of a ListView. getCount reads liveList rather than the
 * ArrayAdapter's own item store, so rows come only from the constructor or from updateItems.
 */
class CastLiveListAdapter(context: Context, resource: Int, private var liveList: List<Live>, private var nextIndex: Int?):
    ArrayAdapter<LiveMineApiResponse>(context, resource) {

    private val inflater: LayoutInflater?
    init {
        // getView dereferences this with !!, so a null inflater would throw on the first row that
        // needs a new view.
        inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
    }

    override fun getCount(): Int {
        return liveList.size
    }

    /**
     * Replaces the list and nextIndex together, then notifyDataSetChanged redraws the visible rows
     * so the button states follow the new index.
     */
    fun updateItems(liveList: List<Live>, nextIndex: Int?) {
        this.liveList = liveList
        this.nextIndex = nextIndex
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        var holder: CastLiveListViewHolder
        // Row views are recycled: a new view gets a holder kept in its tag, and a reused
        // convertView reuses that holder, so findViewById runs once per row view.
        if (convertView == null) {
            view = inflater!!.inflate(R.layout.user_live_list_cell, parent, false)
            holder = CastLiveListViewHolder(
                view.findViewById(R.id.castName) as TextView,
                view.findViewById(R.id.startTime) as TextView,
                view.findViewById(R.id.castImage) as ImageView,
                view.findViewById(R.id.enterLiveButton) as Button
            )
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as CastLiveListViewHolder
        }

        val dataFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        dataFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        try {
            dataFormat.parse(liveList[position].start_time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val timeText = getTimeString(liveList[position].start_time, liveList[position].end_time)

        // A null or empty time becomes "", so a recycled row never keeps the previous row's time.
        holder.startTimeView.text = if(timeText.isNullOrEmpty())"" else timeText
        holder.castNameView.text = liveList[position].user_name

        // The button click is forwarded as an item click on the parent with id 0. The cast assumes
        // the adapter is attached to a ListView.
        holder.enterLiveButton.setOnClickListener { v ->
            val listView = parent as ListView
            listView.performItemClick(v, position, 0)
        }

        // With nextIndex 2, rows 0 and 1 get the "終了" label on light gray, row 2 gets "入室" on the
        // first color, and rows 3 and up get "入室" on the second color. A null nextIndex gives
        // every row "終了".
        val nextIndex = this.nextIndex
        if (nextIndex != null) {
            if (position < nextIndex) {
                holder.enterLiveButton.text = "終了"
                holder.enterLiveButton.setBackgroundColor(Color.LTGRAY)
            } else if (position == nextIndex) {
                holder.enterLiveButton.text = "入室"
                holder.enterLiveButton.setBackgroundColor(Color.parseColor("#FFA500"))
            } else {
                holder.enterLiveButton.text = "入室"
                holder.enterLiveButton.setBackgroundColor(Color.parseColor("#F7CC7D"))
            }
        } else {
            holder.enterLiveButton.text = "終了"
            holder.enterLiveButton.setBackgroundColor(Color.LTGRAY)
        }

        // Runs on every bind, so a recycled row's image is replaced too.
        showCircleImage(liveList[position].user_image,holder.castImageView)
        return view
    }
}
