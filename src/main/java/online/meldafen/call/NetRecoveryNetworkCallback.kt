/*
 * Forwards system network events into NetRecovery. Available, capability and link-property changes
 * each report the network, the one signature that event carries and a tag naming the event. Loss
 * is handled inline under NetRecovery.lock.
 */
package online.meldafen.call

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

internal class NetRecoveryNetworkCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        NetRecovery.noteNetwork(network, null, null, "available")
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        NetRecovery.noteNetwork(network, NetRecovery.capsSignature(caps), null, "caps")
    }

    override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) {
        NetRecovery.noteNetwork(network, null, NetRecovery.linkSignature(link), "link")
    }

    override fun onLost(network: Network) {
        synchronized(NetRecovery.lock) {
            // Only the currently tracked network clears the stored handle and signatures; losing
            // any other network is ignored.
            if (network.networkHandle != NetRecovery.netHandle) return
            NetRecovery.netHandle = 0
            NetRecovery.netCapsSig = ""
            NetRecovery.netLinkSig = ""
        }
    }
}
