package jp.fendano.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Returns null if either string fails to parse, because parse errors are swallowed.
 */
fun getTimeString(startTime: String, endTime: String): String? {
    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Input is read as JST, but the output formatters below use the device's default zone.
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
        // Seconds are shown only if either endpoint has nonzero seconds. For example, 10:00:00 to
        // 11:30:00 gives "M/d 10:00 - 11:30".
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

/**
 * These are literal comparisons, so the final www branch is always taken.
 */
val WithLIVEHost: String
    get() = if ("mens" == "girls") {
        if ("release" == "debug") "https://girls-staging.app.example" else "https://girls.app.example/"
    } else if ("mens" == "vtuber") {
        if ("release" == "debug") "https://vtuber-staging.app.example" else "https://vtuber.app.example"
    } else {
        if ("release" == "debug") "https://staging.app.example" else "https://www.app.example"
    }
