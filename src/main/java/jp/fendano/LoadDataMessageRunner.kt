/*
 * A Runnable that shows the server message and title held in apiResult and opens apiResult.url in
 * an external viewer when OK is tapped; message, title and url must all be non-null.
 */
package jp.fendano

import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.alert

class LoadDataMessageRunner(private val outer: CastLiveListViewActivity) : Runnable {
    override fun run() {
        outer.let { activity ->
            // メッセージを表示させる
            activity.alert(activity.apiResult!!.message!!){
                title = activity.apiResult!!.title!!
                positiveButton("OK"){
                    val url = Uri.parse(activity.apiResult!!.url!!)
                    // 外部ブラウザを開かせるインテントを作成
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // 外部ブラウザを開く
                    activity.startActivity(intent)
                }
            }.show()
        }
    }
}
