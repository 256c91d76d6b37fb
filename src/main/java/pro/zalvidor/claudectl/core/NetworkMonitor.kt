/*
 * Tracks whether the device has a usable network and offers it as a Boolean flow, alongside a
 * one-shot synchronous check. Collecting isOnline first sends the synchronous result, then
 * registers a callback that keeps a set of networks and sends whether that set is non-empty after
 * each change. Conflation keeps only the newest pending value, and repeated equal values are
 * dropped.
 */
package pro.zalvidor.claudectl.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged

/** Observes network reachability in real time. */
class NetworkMonitor(context: Context) {

    private val manager = context.getSystemService(ConnectivityManager::class.java)

    /** Emits whether at least one usable network is known; starts with [currentlyOnline]. */
    val isOnline: Flow<Boolean> = callbackFlow {
        // A set rather than a flag means losing one of two networks still reports online: with
        // Wi-Fi and cellular in the set, losing Wi-Fi leaves one entry, so true is sent.
        val networks = mutableSetOf<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networks += network
                trySend(true)
            }

            override fun onLost(network: Network) {
                networks -= network
                trySend(networks.isNotEmpty())
            }

            // This is stricter than onAvailable: a network stays in the set only while it has both
            // the internet and validated capabilities.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val good = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                if (good) networks += network else networks -= network
                trySend(networks.isNotEmpty())
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        trySend(currentlyOnline())
        // When the manager is null, no callback is registered and the flow carries only the
        // initial value.
        manager?.registerNetworkCallback(request, callback)
        // Unregisters when the collector stops; runCatching swallows any exception that unregister
        // throws.
        awaitClose { runCatching { manager?.unregisterNetworkCallback(callback) } }
    }.conflate().distinctUntilChanged()

    /** Synchronous check whether the active network has internet capability. */
    fun currentlyOnline(): Boolean {
        // Only the internet capability is checked here, not validation, so this can return true
        // where the callback would report false.
        val active = manager?.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
