package com.melrovo.signage.server

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Finds the address the web panel is reachable at on the local network.
 */
object NetworkUtils {
    /** This device's first non-loopback IPv4 address on an interface that is up, else 127.0.0.1. */
    fun getLocalIpAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    fun buildServerUrl(ip: String, port: Int): String = "http://$ip:$port"
}
