/*
 * Network callback that logs default-network events and keeps Common_Utils.s_isReachability in
 * step: true when a default network becomes available, false when it is lost. It does what the
 * callback inside Common_Utils.startReachability does, with logging added; registering it is up to
 * the caller.
 */
package com.norrelix.plugin.videoplayer

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

class ReachabilityNetworkCallback: ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.d("NetworkCallback", "The default network is now: $network")
        // Writes the shared static flag directly, so the last event from any registered callback
        // wins.
        Common_Utils.s_isReachability = true
    }

    override fun onLost(network: Network) {
        Log.d("NetworkCallback", "The application no longer has a default network. The last default network was $network")
        Common_Utils.s_isReachability = false
    }

    /**
     * Capability and link changes are only logged and leave s_isReachability unchanged.
     */
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        Log.d("NetworkCallback", "The default network changed capabilities: $networkCapabilities")
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        Log.d("NetworkCallback", "The default network changed link properties: $linkProperties")
    }
}
