/*
 * Shows the form for a new live session and sends it to the API. The price, duration, voice-only
 * and auction settings are top-level variables, so any code in the package can change them;
 * onCreate resets them to defaults each time the screen opens. The start and publish times are
 * each kept three ways: as separate calendar fields, as a display string for the list, and as a
 * Tokyo-time string for the API. Tapping the start-time or publish-time row opens
 * TimeSelectActivity; onActivityResult stores the returned fields, reformats both strings and
 * rebuilds the list. The save button gets a fresh Firebase ID token and then calls
 * APIClient.createLive on a background thread.
 */
package jp.fendano

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import jp.fendano.api.APIClient
import jp.fendano.services.BaseActivity
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

/**
 * Sent as "type": true becomes 0 and false becomes 1.
 */
var isAuction = false

/**
 * Sent as "duration"; the default is 3.
 */
var liveDuration = 3

/**
 * Sent as "user_voice_only" as 1 or 0.
 */
var userVoiceOnly = false
/**
 * Sent as "voice_only" as 1 or 0.
 */
var castVoiceOnly = false

/**
 * Sent as "point"; the default is 1000.
 */
var point = 1000

class CreateLiveScheduleActivity : BaseActivity() {

    /**
     * Display text for the list row, in the device time zone.
     */
    private var startTime: String = ""
    private var publishTime: String = ""
    /**
     * Value sent to the API, printed in Asia/Tokyo time.
     */
    private var startTimeParam: String = ""
    private var publishTimeParam: String = ""
    /**
     * Calendar fields; the month is zero-based, as java.util.Calendar uses it.
     */
    private var startYear: Int? = null
    private var startMonth: Int? = null
    private var startDay: Int? = null
    private var startHour: Int? = null
    private var startMinute: Int? = null
    private var publishYear: Int? = null
    private var publishMonth: Int? = null
    private var publishDay: Int? = null
    private var publishHour: Int? = null
    private var publishMinute: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_live_schedule)

        this.supportActionBar!!.title = "LIVE作成"
        // Top-level variables keep their values for the life of the process, so they are reset
        // here or a previous form's choices would be sent again.
        userVoiceOnly = false
        castVoiceOnly = false
        isAuction = false
        point = 1000
        liveDuration = 3

        val calendar: Calendar = Calendar.getInstance()
        // The default start is three days from now; Calendar rolls over the month, so day 30 of a
        // 30-day month becomes day 3 of the next month.
        calendar.add(Calendar.DATE, 3)
        this.startYear = calendar.get(Calendar.YEAR)
        this.startMonth = calendar.get(Calendar.MONTH)
        this.startDay = calendar.get(Calendar.DATE)
        this.startHour = calendar.get(Calendar.HOUR_OF_DAY)
        this.startMinute = calendar.get(Calendar.MINUTE)
        this.startTime = this.formatDate(this.startYear!!, this.startMonth!!, this.startDay!!, this.startHour!!, this.startMinute!!, "yyyy/M/d(E) HH:mm", false)
        // The same fields produce two strings: one for display and one converted to Tokyo time for
        // the request.
        this.startTimeParam = this.formatDate(this.startYear!!, this.startMonth!!, this.startDay!!, this.startHour!!, this.startMinute!!, "yyyy-MM-dd HH:mm:ss", true)
        // Moves the shared calendar back to now for the publish default.
        calendar.timeInMillis = System.currentTimeMillis()
        this.publishYear = calendar.get(Calendar.YEAR)
        this.publishMonth = calendar.get(Calendar.MONTH)
        this.publishDay = calendar.get(Calendar.DATE)
        this.publishHour = calendar.get(Calendar.HOUR_OF_DAY)
        this.publishMinute = calendar.get(Calendar.MINUTE)
        // The publish row shows a fixed "sell now" label while the parameter holds the current
        // time; picking a time replaces the label with a formatted date.
        this.publishTime = "今すぐ販売開始"
        this.publishTimeParam = this.formatDate(this.publishYear!!, this.publishMonth!!, this.publishDay!!, this.publishHour!!, this.publishMinute!!, "yyyy-MM-dd HH:mm:ss", true)

        loadData()

        val button = findViewById<Button>(R.id.saveButton)
        button.setOnClickListener {
            // Reads the globals and time parameters when the button is clicked, not when the
            // activity is created.
            saveValue(point, this.startTimeParam, this.publishTimeParam, liveDuration, castVoiceOnly, userVoiceOnly, isAuction)
        }

    }

    /**
     * Rebuilds all seven rows and sets a new adapter on each call, so updated times appear. The
     * row order must match the positions handled in the click listener; only rows 1 and 2 carry a
     * value here.
     */
    private fun loadData() {
        val data = mutableListOf<LiveData>()
        data.add(LiveData("販売価格\n(1pt=1円)", ""))
        data.add(LiveData("LIVE開始時刻", this.startTime))
        data.add(LiveData("販売開始時刻", this.publishTime))
        data.add(LiveData("LIVEの長さ（分）", ""))
        data.add(LiveData("自分のカメラOFF\n(音声のみ配信)", ""))
        data.add(LiveData("相手のカメラOFF\n(相手の映像をみないで配信)", ""))
        data.add(LiveData("オークション形式で出品", ""))

        val adapter = LiveEditAdapter(this, 0, data)
        val listView = findViewById<ListView>(R.id.cast_edit_list_view)
        listView.adapter = adapter

        // Only positions 1 (start) and 2 (publish) respond here; the picker opens with the current
        // fields filled in.
        listView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                1 -> {
                    val intent = Intent(this, TimeSelectActivity::class.java)
                    intent.putExtra("year", this.startYear!!)
                    intent.putExtra("month", this.startMonth!!)
                    intent.putExtra("day", this.startDay!!)
                    intent.putExtra("hour", this.startHour!!)
                    intent.putExtra("minute", this.startMinute!!)
                    // Request code 1001 routes the result to the start-time branch of
                    // onActivityResult; 1002 routes it to the publish-time branch.
                    startActivityForResult(intent, 1001)
                }
                2 -> {
                    val intent = Intent(this, TimeSelectActivity::class.java)
                    intent.putExtra("year", this.publishYear!!)
                    intent.putExtra("month", this.publishMonth!!)
                    intent.putExtra("day", this.publishDay!!)
                    intent.putExtra("hour", this.publishHour!!)
                    intent.putExtra("minute", this.publishMinute!!)
                    startActivityForResult(intent, 1002)
                }

            }
        }
    }

    /**
     * The parameters shadow the top-level variables of the same names, so the values passed from
     * the click are what get sent.
     */
    private fun saveValue(point: Int, startTime: String, publishTime: String, liveDuration: Int, castVoiceOnly: Boolean, userVoiceOnly: Boolean, isAuction: Boolean) {
        showProgressDialog()
        // Throws if no user is signed in, because of the !! operator.
        val firebaseUser = FirebaseAuth.getInstance().currentUser!!
        // Passing true forces a token refresh. The network call is moved off this callback onto
        // its own thread.
        firebaseUser.getIdToken(true).addOnCompleteListener {
            if (it.isSuccessful) {
                val token = it.result!!.token
                thread {
                    try {
                        // Booleans are sent as 1 or 0; the auction flag is inverted, so an auction
                        // is type 0.
                        val param: Map<String, Any> = mapOf(
                                Pair("point", point),
                                Pair("start_time", startTime),
                                Pair("published_at", publishTime),
                                Pair("duration", liveDuration),
                                Pair("voice_only", if (castVoiceOnly) 1 else 0),
                                Pair("user_voice_only", if (userVoiceOnly) 1 else 0),
                                Pair("type", if (isAuction) 0 else 1)   // 0:オークション
                        )
                        val resp = APIClient.createLive(token!!, param)
                        // The dialog is hidden before the branch, so both the success path and the
                        // error path close it.
                        hideProgressDialog()
                        if (resp.isSuccessful) {

                            // Alerts must be built on the UI thread, not on the worker thread.
                            runOnUiThread {
                                alert("LIVE作成が完了しました") {
                                    title = "お知らせ"
                                    positiveButton("OK") {

                                    }
                                }.show()
                            }

                        } else {
                            // Expects an error body that is a JSON object with a string "error"
                            // field. A missing body, non-JSON text or a missing field throws, and
                            // the catch below shows the generic message instead.
                            val parser = JsonParser()
                            val errorBody = resp.errorBody()
                            val errorData = parser.parse(errorBody?.string()).asJsonObject.get("error")
                            val errorMessage = errorData.asString
                            runOnUiThread {
                                alert(errorMessage) {
                                    title = "エラー"
                                    positiveButton("OK") {

                                    }
                                }.show()
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from the request or from parsing ends here; the dialog is
                        // hidden inside handleError.
                        handleError(e)
                    }

                }
            } else {
                // A failed token fetch skips the request and shows the generic error.
                handleError(it.exception)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a missing intent leaves the current values unchanged.
        if (data != null && resultCode == android.app.Activity.RESULT_OK) {
            when (requestCode) {
                1001 -> {
                    val calendar: Calendar = Calendar.getInstance()
                    // If an extra is missing, the field falls back to the current time.
                    this.startYear = data.getIntExtra("year", calendar.get(Calendar.YEAR))
                    this.startMonth = data.getIntExtra("month", calendar.get(Calendar.MONTH))
                    this.startDay = data.getIntExtra("day", calendar.get(Calendar.DATE))
                    this.startHour = data.getIntExtra("hour", calendar.get(Calendar.HOUR_OF_DAY))
                    this.startMinute = data.getIntExtra("minute", calendar.get(Calendar.MINUTE))
                    this.startTime = this.formatDate(this.startYear!!, this.startMonth!!, this.startDay!!, this.startHour!!, this.startMinute!!, "yyyy/M/d(E) HH:mm", false)
                    this.startTimeParam = this.formatDate(this.startYear!!, this.startMonth!!, this.startDay!!, this.startHour!!, this.startMinute!!, "yyyy-MM-dd HH:mm:ss", true)
                }
                1002 -> {
                    val calendar: Calendar = Calendar.getInstance()
                    this.publishYear = data.getIntExtra("year", calendar.get(Calendar.YEAR))
                    this.publishMonth = data.getIntExtra("month", calendar.get(Calendar.MONTH))
                    this.publishDay = data.getIntExtra("day", calendar.get(Calendar.DATE))
                    this.publishHour = data.getIntExtra("hour", calendar.get(Calendar.HOUR_OF_DAY))
                    this.publishMinute = data.getIntExtra("minute", calendar.get(Calendar.MINUTE))
                    // Replaces the "sell now" label with the picked time.
                    this.publishTime = this.formatDate(this.publishYear!!, this.publishMonth!!, this.publishDay!!, this.publishHour!!, this.publishMinute!!, "yyyy/M/d(E) HH:mm", false)
                    this.publishTimeParam = this.formatDate(this.publishYear!!, this.publishMonth!!, this.publishDay!!, this.publishHour!!, this.publishMinute!!, "yyyy-MM-dd HH:mm:ss", true)
                }

            }
            // Runs after either branch so the list shows the new strings.
            loadData()
        }
    }

    /**
     * Builds the moment in the device's default zone with seconds set to 0, then formats it. When
     * isJST is true, only the output zone changes: 10:00 on a device set to UTC prints as
     * 19:00:00. The formatter uses the default locale, so the weekday in "(E)" follows the device
     * language.
     */
    private fun formatDate(year: Int, month: Int, day: Int, hour: Int, minute: Int, format: String, isJST: Boolean): String {
        val calendar: Calendar = Calendar.getInstance()
        calendar.set(year, month, day, hour, minute, 0)
        val sdf: SimpleDateFormat = SimpleDateFormat(format)
        if (isJST) {
            sdf.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        }
        return sdf.format(calendar.time)
    }

    /**
     * Ignores the passed exception and always shows the same message. It posts to the UI thread,
     * so it can be called from the worker thread or from the token callback.
     */
    internal fun handleError(error: Exception?) {
        runOnUiThread {
            hideProgressDialog()
            alert("エラーが発生しました。再度やり直してください。") {
                title = "エラー"
                positiveButton("OK") {
                }
            }.show()
        }
    }

}
