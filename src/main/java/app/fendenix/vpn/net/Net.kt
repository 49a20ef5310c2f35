/*
 * Answers whether the device has a usable network, first from the active network's capabilities,
 * then from the older NetworkInfo API.
 */
package app.fendenix.vpn.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Network reachability as the system reports it. */
object Net {
    /** True when the active network offers internet access, or the system reports it connected. */
    fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        // With no active network, caps is null and the fallback below decides.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) return true
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }
}
