/*
 * A Runnable that fills the cast live list from the activity's stored apiResult, which must be
 * non-null when it runs. It builds a new adapter, attaches it with a click handler, then scrolls
 * to next_index if the server sent one. Clicking a row opens that row's auction through
 * moveToVideoView. When Wi-Fi is connected and the activity recommends 4G, it first asks for
 * confirmation.
 */
package jp.fendano

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import jp.fendano.util.isWifiConnected
import jp.fendano.util.realSmoothScrollToPosition
import org.jetbrains.anko.alert

class LoadDataListRunner(private val outer: CastLiveListViewActivity) : Runnable {
    override fun run() {
        outer.let{ activity ->
            activity.liveListAdapter = CastLiveListAdapter(activity, 0, activity.apiResult!!.result, activity.apiResult!!.next_index)
            val castLiveListView = activity.findViewById<ListView>(R.id.castLiveListView)
            castLiveListView.adapter = activity.liveListAdapter
            castLiveListView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // WiFiでリストから参加ボタンを押したらアラートを表示させる
                    if (isWifiConnected(activity) && activity.isRecommend4GeachLive) {
                        activity.alert(activity.recommend4Gmessage){
                            title = "推奨環境は「4G」"
                            positiveButton("このまま入室"){
                                activity.moveToVideoView(activity.apiResult!!.result[position].auction_id, activity.apiResult!!.result[position].start_time, activity.apiResult!!.result[position].end_time)
                            }
                            negativeButton("ネットワークを切り替える"){}
                        }.show()
                    }else{
                        activity.moveToVideoView(activity.apiResult!!.result[position].auction_id, activity.apiResult!!.result[position].start_time, activity.apiResult!!.result[position].end_time)
                    }
                }
            }
            // next_index is nullable; when it is null, the list keeps its default position.
            if(activity.apiResult!!.next_index!=null){
                castLiveListView.realSmoothScrollToPosition(activity.apiResult!!.next_index!!)
            }
        }
    }
}
