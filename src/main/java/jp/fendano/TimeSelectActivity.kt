/*
 * Lets the user pick a date and time, starting from the year, month, day, hour and minute passed
 * in as intent extras, and returns the edited values as the activity result. onCreate fills the
 * five fields before any listener is attached. The date and time listeners then update those
 * fields and redraw the label through formatDate, which writes into the one shared Calendar. The
 * save button and the back key both end in backPreviousActivity, so either exit returns RESULT_OK
 * with the current values.
 */
package jp.fendano

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import java.text.SimpleDateFormat
import java.util.Calendar

class TimeSelectActivity : AppCompatActivity() {

    private var year: Int? = null
    private var month: Int? = null
    private var day: Int? = null
    private var hour: Int? = null
    private var minute: Int? = null
    private lateinit var calendar: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_select)

        supportActionBar!!.setTitle("時間選択")

        calendar = Calendar.getInstance()

        // Bundle.getInt gives 0 for a missing key. Month is zero-based, as DatePicker.init and
        // Calendar.set expect, so 0 means January.
        this.year = intent.extras.getInt("year")
        this.month = intent.extras.getInt("month")
        this.day = intent.extras.getInt("day")
        this.hour = intent.extras.getInt("hour")
        this.minute = intent.extras.getInt("minute")

        // For example, month 0, day 5, hour 9, minute 3 renders as …年1月5日(weekday) 09:03, with the
        // weekday name taken from the default locale.
        val formattedDateText = formatDate(year!!, month!!, day!!, hour!!, minute!!, "yyyy年M月d日(E) HH:mm")
        val dateLabel = findViewById<TextView>(R.id.date_label)
        dateLabel.text = formattedDateText

        val datePicker = findViewById<DatePicker>(R.id.date_picker)
        datePicker.init(year!!, month!!, day!!, object : DatePicker.OnDateChangedListener {
            override fun onDateChanged(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                this@TimeSelectActivity.year = this@TimeSelectActivity.findViewById<DatePicker>(R.id.date_picker).year
                this@TimeSelectActivity.month = this@TimeSelectActivity.findViewById<DatePicker>(R.id.date_picker).month
                this@TimeSelectActivity.day = this@TimeSelectActivity.findViewById<DatePicker>(R.id.date_picker).dayOfMonth
                val formattedDateText = formatDate(this@TimeSelectActivity.year!!, this@TimeSelectActivity.month!!, this@TimeSelectActivity.day!!, this@TimeSelectActivity.hour!!, this@TimeSelectActivity.minute!!, "yyyy年M月d日(E) HH:mm")
                val dateLabel = this@TimeSelectActivity.findViewById<TextView>(R.id.date_label)
                dateLabel.text = formattedDateText
            }
        })

        // Hide the year spinner of the system date picker
        val systemResources = Resources.getSystem()
        // The year view is found by its name in the framework package at runtime, then looked up
        // inside the date picker.
        val yearId = systemResources.getIdentifier("year", "id", "android")
        val yearPicker: View? = this.findViewById<DatePicker>(R.id.date_picker).findViewById(yearId)
        yearPicker!!.visibility = View.GONE

        val timePicker = findViewById<TimePicker>(R.id.time_picker)
        // Hour and minute are set before the listener is attached, so this setup fires no label
        // update; the 24-hour view matches the HH pattern.
        timePicker!!.hour = hour!!
        timePicker.minute = minute!!
        timePicker.setIs24HourView(true)
        timePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
                this@TimeSelectActivity.hour = hourOfDay
                this@TimeSelectActivity.minute = minute
                val formattedDateText = formatDate(this@TimeSelectActivity.year!!, this@TimeSelectActivity.month!!, this@TimeSelectActivity.day!!, this@TimeSelectActivity.hour!!, this@TimeSelectActivity.minute!!, "yyyy年M月d日(E) HH:mm")
                val dateLabel = this@TimeSelectActivity.findViewById<TextView>(R.id.date_label)
                dateLabel.text = formattedDateText
            }
        })

        val saveTimeButton: Button = findViewById<Button>(R.id.saveTimeButton)
        saveTimeButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                backPreviousActivity()
            }
        })
    }

    /**
     * Overwrites all five fields of the shared Calendar and zeroes the seconds before formatting.
     * Calendar's lenient rollover applies, so day 31 in month 3 becomes day 1 of month 4.
     */
    private fun formatDate(year: Int, month: Int, dayOfMonth: Int, hour: Int, minute: Int, format: String): String {
        calendar.set(year, month, dayOfMonth, hour, minute, 0)
        val sdf = SimpleDateFormat(format)
        return sdf.format(calendar.time)
    }

    /**
     * The back key saves rather than cancels, returning the same RESULT_OK result as the save
     * button.
     */
    override fun onBackPressed() {
        backPreviousActivity()
    }

    private fun backPreviousActivity() {
        // setResult hands this intent and its extras to whichever activity started this one, and
        // it must run before finish for the result to be delivered.
        val intent = Intent(this, CreateLiveScheduleActivity::class.java)
        intent.putExtra("year", this.year!!)
        intent.putExtra("month", this.month!!)
        intent.putExtra("day", this.day!!)
        intent.putExtra("hour", this.hour!!)
        intent.putExtra("minute", this.minute!!)
        this.setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
