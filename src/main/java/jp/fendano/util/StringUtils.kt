/*
 * Turns durations and timestamp pairs into short Japanese display strings and exposes a computed
 * base URL; the functions share no state and can be called independently.
 */
package jp.fendano.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.floor

fun formatTime(inputSec: Int): String {
    val str = StringBuilder()
    // Units come from division and remainders: 90061 gives 1 day, 1 hour, 1 minute and 1 second.
    val day = floor(inputSec.toDouble() / 86400).toInt()
    val hour = floor((inputSec.toDouble() % 86400) / 3600).toInt()
    val minute = floor(((inputSec.toDouble() % 86400) % 3600) / 60).toInt()
    val second = floor(((inputSec.toDouble() % 86400) % 3600) % 60).toInt()
    if (day > 0) {
        str.append(day).append("日")
    }
    if (hour > 0) {
        // When days are present the result stops at hours, so 90061 yields 1日+1時間 and the minutes
        // and seconds are dropped.
        if (day > 0) {
            str.append("+").append(hour).append("時間")
            return str.toString()
        } else {
            str.append(hour).append("時間")
        }
    }
    if (minute > 0) {
        str.append(minute).append("分")
        // Seconds appear only when there is no hour and at least one minute: 125 gives 2分5秒, 3725
        // gives 1時間2分, and anything under 60 gives an empty string.
        if (hour == 0) {
            str.append(second).append("秒")
        }
    }
    return str.toString()
}

fun getTimeString(startTime: String, endTime: String): String? {
    // Both inputs must match this pattern as Tokyo time; a parse failure leaves that date null,
    // and the function then returns null.
    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    df.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
    var sdt: Date? = null
    try {
        sdt = df.parse(startTime)
    } catch (e: ParseException) {
    }
    var edt: Date? = null
    try {
        edt = df.parse(endTime)
    } catch (e: ParseException) {
    }
    val sc = Calendar.getInstance()
    val ec = Calendar.getInstance()
    if (sdt != null && edt != null) {
        sc.setTime(sdt)
        ec.setTime(edt)
        // Seconds are printed on both ends whenever either end has nonzero seconds; the end time
        // never shows its date.
        if (sc.get(Calendar.SECOND) == 0 && ec.get(Calendar.SECOND) == 0) {
            val sd = SimpleDateFormat("M/d HH:mm")
            val ed = SimpleDateFormat("HH:mm")
            return sd.format(sdt) + " - " + ed.format(edt)
        } else {
            val sd = SimpleDateFormat("M/d HH:mm:ss")
            val ed = SimpleDateFormat("HH:mm:ss")
            return sd.format(sdt) + " - " + ed.format(edt)
        }
    }
    return null
}

val WithLIVEHost: String
    get() = if ("mens" == "girls") {
        if ("release" == "debug") "https://girls-staging.app.example" else "https://girls.app.example/"
    } else if ("mens" == "vtuber") {
        if ("release" == "debug") "https://vtuber-staging.app.example" else "https://vtuber.app.example"
    } else {
        if ("release" == "debug") "https://staging.app.example" else "https://www.app.example"
    }
