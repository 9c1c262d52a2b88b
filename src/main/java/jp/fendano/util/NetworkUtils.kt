/*
 * Reports whether the active network is a connected Wi-Fi network, as an extension and as a plain
 * function.
 */
package jp.fendano.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * True while the active network is a connected Wi-Fi network.
 */
fun Context.isWifiConnected(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo
    return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
}

/**
 * Both functions compile to a static isWifiConnected(Context), so one needs another JVM name.
 */
@JvmName("isWifiConnectedOf")
fun isWifiConnected(context: Context): Boolean = context.isWifiConnected()
