/*
 * Keeps two state flows, online and metered, which start from a direct query of the active network
 * and then follow a default-network callback registered once at construction. Collectors read the
 * flows, and isOnlineNow asks the system directly.
 */
package tv.own.owntv.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the device has a network, and whether that network is metered, kept current by the system. */
class ConnectivityObserver(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Declared after cm because isOnlineNow reads cm while the object is built; without a
     * ConnectivityManager it starts as false.
     */
    private val _isOnline = MutableStateFlow(isOnlineNow())
    val isOnline: StateFlow<Boolean> = _isOnline

    private val _isMetered = MutableStateFlow(cm?.isActiveNetworkMetered == true)
    val isMetered: StateFlow<Boolean> = _isMetered

    init {
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                _isOnline.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                _isMetered.value = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }

            // Online is re-read from the active network instead of set to false, since another
            // network may already be active. The metered flag keeps its last value.
            override fun onLost(network: Network) {
                _isOnline.value = isOnlineNow()
            }
        })
    }

    fun isOnlineNow(): Boolean {
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
