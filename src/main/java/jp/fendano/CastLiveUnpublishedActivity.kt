/*
 * Shows the signed-in cast's draft lives in a list and lets the user delete one by tapping it. On
 * each resume a progress dialog opens and loadData gets a fresh Firebase ID token, fetches lives
 * with status "draft" on a worker thread, and binds them to the list view on the UI thread.
 * Tapping a row asks for confirmation, deleteLive calls the API on another thread, and on success
 * reLoadData fetches the drafts again and pushes them into the existing adapter. Errors from the
 * token request or the API calls go through handleError, which hides the progress dialog and shows
 * a generic alert.
 */
package jp.fendano

import android.os.Bundle
import android.widget.ListView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import jp.fendano.api.APIClient
import jp.fendano.response.Live
import jp.fendano.services.BaseActivity
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

// 未公開配信一覧を表示するActivity
class CastLiveUnpublishedActivity : BaseActivity() {
    private lateinit var auth: FirebaseAuth
    /**
     * Created only in loadData; reLoadData dereferences it with !!, so it relies on loadData
     * having already run.
     */
    private var unpublishedLiveListAdapter: UnpublishedLiveListAdapter? = null
    /**
     * Written from worker threads and read on the UI thread; the click handler looks up the tapped
     * position in whatever list is stored when the tap happens.
     */
    private var liveList: List<Live>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the on-sell layout, so the list view is found by its castLiveOnSellListView id.
        setContentView(R.layout.activity_cast_live_on_sell)
        supportActionBar!!.title = "未公開"
        auth = FirebaseAuth.getInstance()
    }

    override fun onResume() {
        super.onResume()
        showProgressDialog()
        // Runs on every resume, so coming back to this screen replaces the adapter and the click
        // listener.
        loadData()
    }

    // APIから未公開のLIVE一覧を取得し、取得したデータでunpublishedLiveListAdapterを作成する
    private fun loadData() {
        val firebaseAuth = FirebaseAuth.getInstance()
        // getIdToken(true) forces a token refresh instead of returning a cached one.
        firebaseAuth.currentUser!!
                .getIdToken(true)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result!!.token
                        // The API call is blocking network work, so it runs off the main thread
                        // and only view changes go back through runOnUiThread.
                        thread {
                            try {
                                val uid = auth.currentUser!!.uid
                                // 未公開のLIVE一覧を取得
                                val response = APIClient.fetchCastLive(token!!, uid, "draft")
                                liveList = response.body()!!.result
                                runOnUiThread {
                                    // 取得したLIVE一覧の要素をセットしたアダプターを作る
                                    unpublishedLiveListAdapter = UnpublishedLiveListAdapter(this, 0, liveList!!)
                                    // レイアウトのlistViewにアダプターをセット
                                    val listView = findViewById<ListView>(R.id.castLiveOnSellListView)
                                    listView.adapter = unpublishedLiveListAdapter
                                    // listViewの要素をクリックしたときにそれが含むLiveを削除するダイアログを表示
                                    listView.setOnItemClickListener { _, _, i, _ ->
                                        runOnUiThread {
                                            alert("LIVEを削除しますか") {
                                                title = "確認"
                                                positiveButton("OK") {
                                                    // Reuses the token fetched by this load. The
                                                    // position maps directly into liveList, e.g. tapping
                                                    // the third row deletes liveList[2].
                                                    deleteLive(token!!, liveList!![i].talk_id)
                                                }
                                                neutralPressed("キャンセル") {
                                                }
                                            }.show()
                                        }
                                    }
                                }
                                hideProgressDialog()
                            } catch (e: Exception) {
                                handleError(e)
                            }
                        }
                    } else {
                        handleError(task.exception)
                    }
                }
    }

    // LIVEの削除後にLIVE一覧を取得し直してアダプターを更新する
    private fun reLoadData() {
        val firebaseAuth = FirebaseAuth.getInstance()
        firebaseAuth.currentUser!!
                .getIdToken(true)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result!!.token
                        thread {
                            try {
                                val uid = auth.currentUser!!.uid
                                val response = APIClient.fetchCastLive(token!!, uid, "draft")
                                liveList = response.body()!!.result
                                runOnUiThread {
                                    // Replaces the adapter's items in place, so the click listener
                                    // set in loadData stays attached.
                                    unpublishedLiveListAdapter!!.updateItems(liveList!!)
                                    hideProgressDialog()
                                }
                            } catch (e: Exception) {
                                handleError(e)
                            }
                        }
                    } else {
                        handleError(task.exception)
                    }
                }
    }

    // APIを用いてLIVEを削除し、結果をダイアログで表示する
    private fun deleteLive(token: String, liveId: String) {
        thread {
            try {
                val response = APIClient.deleteLive(token, liveId)
                if (response.isSuccessful) {
                    // Reloaded once the delete has landed, so the list no longer shows the live.
                    reLoadData()
                    runOnUiThread {
                        alert("LIVEの削除に成功しました。") {
                            title = "お知らせ"
                            positiveButton("OK") { }
                        }.show()
                    }
                } else {
                    val jsonParser = JsonParser()
                    // Expects a JSON object whose "error" field is a string; any other body makes
                    // parsing or asString throw, and the catch shows the generic error alert
                    // instead.
                    val errorBody = jsonParser.parse(response.errorBody()?.string())
                    val result = errorBody.asJsonObject.get("error")
                    val errorString = result.asString
                    runOnUiThread {
                        alert(errorString) {
                            title = "エラー"
                            positiveButton("OK") { }
                        }.show()
                    }
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    /**
     * Callable from worker threads because all of its work is posted to the UI thread; the passed
     * exception is not used.
     */
    private fun handleError(error: Exception?) {
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK") { }
            }.show()
        }
    }
}
