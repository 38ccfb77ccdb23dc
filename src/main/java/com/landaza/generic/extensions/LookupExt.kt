package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * dnsjava can't find the device's DNS servers by itself: point the lookup at those of the active network, over TCP.
 * Where none are reported, the lookup keeps its resolver.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers
    if (servers.isNullOrEmpty()) {
        return
    }
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it) }).apply { setTCP(true) })
}
