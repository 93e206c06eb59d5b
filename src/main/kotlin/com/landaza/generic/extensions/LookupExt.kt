/*
 * Points a dnsjava Lookup at the DNS servers of the device's active network.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/*
 * Send the lookup to the DNS servers of the active network, which dnsjava can't find by itself on Android.
 * Without any, the lookup keeps the resolver it was given.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, or no link properties for it, the chain yields null and the lookup
    // keeps its resolver.
    val dnsServers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers
    if (dnsServers.isNullOrEmpty()) {
        return
    }
    // Each server is queried over TCP, and ExtendedResolver moves on to the next server when one
    // fails.
    setResolver(ExtendedResolver(dnsServers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
