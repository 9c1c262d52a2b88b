/*
 * Lists the signed-in cast's lives with status "progress" and lets a tapped row be deleted after
 * confirmation. onResume shows a progress dialog and calls loadData, which gets a fresh Firebase
 * ID token, fetches the list on a background thread, then builds the adapter and the click handler
 * on the UI thread. A confirmed delete calls deleteLive. On success it calls reLoadData to push
 * the new list into the existing adapter; on failure it shows the server's error text. reLoadData
 * relies on loadData having already created the adapter.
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

class CastLiveOnSellActivity : BaseActivity() {

    /**
     * Null until loadData's first successful fetch builds it, and reLoadData dereferences it with
     * !!.
     */
    private var onSellLiveListAdapter: OnSellLiveListAdapter? = null
    private lateinit var auth: FirebaseAuth

    /**
     * Replaced on every fetch. The click handler indexes it by row position, so it must match the
     * list the adapter was given.
     */
    private var liveList: List<Live>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_live_on_sell)
        supportActionBar!!.title = "出品中"

        auth = FirebaseAuth.getInstance()
    }

    override fun onResume() {
        super.onResume()

        showProgressDialog()

        loadData()
    }

    private fun loadData(){
        // Passing true forces a token refresh before each fetch. The !! requires that a user is
        // signed in.
        FirebaseAuth.getInstance().currentUser!!
                .getIdToken(true)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result!!.token

                        // The network call runs off the main thread, and views are only touched
                        // inside runOnUiThread.
                        thread {
                            try {
                                liveList = APIClient.fetchCastLive(token!!, auth.currentUser!!.uid, "progress").body()!!.result

                                runOnUiThread {
                                    onSellLiveListAdapter = OnSellLiveListAdapter(this, 0, liveList!!)
                                    val listView = findViewById<ListView>(R.id.castLiveOnSellListView)
                                    listView.adapter = onSellLiveListAdapter

                                    // The adapter and listener are recreated on every onResume, so
                                    // each resume sets a fresh handler.
                                    listView.setOnItemClickListener { parent, view, position, id ->

                                        runOnUiThread {
                                            alert("LIVEを削除しますか"){
                                                title = "確認"
                                                positiveButton("OK") {
                                                    // Reuses the token from this load rather than
                                                    // requesting a new one.
                                                    deleteLive(token!!, liveList!![position].talk_id)
                                                }

                                                neutralPressed("キャンセル") {}
                                            }.show()
                                        }
                                    }
                                }

                                hideProgressDialog()

                            } catch (e:Exception){
                                handleError(e)
                            }
                        }

                    } else {
                        handleError(task.exception)
                    }
                }
    }

    /**
     * Repeats loadData's fetch but keeps the existing adapter and click listener, only swapping
     * their items.
     */
    fun reLoadData(){
        FirebaseAuth.getInstance().currentUser!!
                .getIdToken(true)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result!!.token

                        thread {
                            try {
                                liveList = APIClient.fetchCastLive(token!!, auth.currentUser!!.uid, "progress").body()!!.result

                                runOnUiThread {
                                    onSellLiveListAdapter!!.updateItems(liveList!!)

                                    hideProgressDialog()
                                }

                            } catch (e:Exception){
                                handleError(e)
                            }
                        }

                    } else {
                        handleError(task.exception)
                    }
                }
    }

    fun deleteLive(token: String, liveId:String){
        thread {
            try {
                val response = APIClient.deleteLive(
                        token,
                        liveId
                )

                // Any non-2xx response falls to the else branch.
                if(response.isSuccessful){
                    // Reloaded once the delete has landed, so the list no longer shows the live.
                    reLoadData()
                    runOnUiThread {
                        alert("LIVEの削除に成功しました。") {
                            title = "お知らせ"
                            positiveButton("OK") {}
                        }.show()
                    }
                }
                else{
                    // The error body must be a JSON object with a string field "error", whose text
                    // becomes the alert message. A missing body or any other shape throws, and the
                    // catch sends it to handleError.
                    val jsonParser = JsonParser()
                    val errorResponse = jsonParser.parse(response.errorBody()?.string())
                    val message = errorResponse.asJsonObject.get("error").asString

                    runOnUiThread{
                        alert(message){
                            title = "エラー"
                            positiveButton("OK"){}
                        }.show()
                    }
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    /**
     * Shared fallback for token, network and parsing failures. It hides the progress dialog so the
     * screen is not left blocked and shows a generic retry message. The exception itself is only
     * printed.
     */
    fun handleError(error: Exception?) {
        println("handleError: $error")
        runOnUiThread {
            hideProgressDialog()

            alert("エラーが発生しました。再度やり直してください。"){
                title = "エラー"
                positiveButton("OK"){}
            }.show()
        }
    }

}
