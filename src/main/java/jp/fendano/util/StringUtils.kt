package jp.fendano.util

import kotlin.math.floor

/**
 * Examples: 90061 gives 1日+1時間 with minutes dropped; 3725 gives 1時間2分; 125 gives 2分5秒; anything
 * under 60 gives an empty string.
 */
fun formatTime(inputSec: Int): String {
    val str = StringBuilder()
    val day = floor(inputSec.toDouble() / 86400).toInt()
    val hour = floor((inputSec.toDouble() % 86400) / 3600).toInt()
    val minute = floor(((inputSec.toDouble() % 86400) % 3600) / 60).toInt()
    val second = floor(((inputSec.toDouble() % 86400) % 3600) % 60).toInt()
    if (day > 0) {
        str.append(day).append("日")
    }
    if (hour > 0) {
        if (day > 0) {
            str.append("+").append(hour).append("時間")
            return str.toString()
        } else {
            str.append(hour).append("時間")
        }
    }
    if (minute > 0) {
        str.append(minute).append("分")
        if (hour == 0) {
            str.append(second).append("秒")
        }
    }
    return str.toString()
}
