/*
 * Stateless device helpers for the operator screens: each call reads the clock, the connectivity
 * service, the network interfaces or a SecureRandom afresh, so no call order matters.
 */
package org.calnenor.pmjay.operator.utils

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utility {

    /**
     * A new formatter per call means no SimpleDateFormat is shared between threads; the pattern
     * puts the year first and uses the 24-hour clock.
     */
    fun getCurrentDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, and the == true comparison turns
        // that null into false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** This device's first IPv4 address that is not a loopback one; "" when it has none. */
    fun getIPAddress(): String = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: ""

    /** A 12-digit transaction id. */
    fun generateRandom(): String = SecureRandom().let { random -> (1..12).map { random.nextInt(10) }.joinToString("") }
}
