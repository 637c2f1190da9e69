/*
 * Saves new DNS servers, MTU and first-peer endpoint into a tunnel's config through the manager,
 * then caches the tunnel's facts again.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState

internal suspend fun editTunnel(
    manager: DesktopTunnelManager,
    tn: TunnelItem,
    dns: List<String>,
    mtu: Int?,
    endpoint: String,
    loadedFacts: MutableState<Map<String, TunnelFacts>>,
) {
    manager.edit(tn.name) { c ->
        val iface = c.iface.copy(dns = dns, mtu = mtu)
        // Only the first peer gets the new endpoint.
        c.copy(iface, c.peers.mapIndexed { i, p -> if (i == 0) p.copy(endpoint = endpoint) else p })
    }
    // Re-reads facts after the edit so the cached entry matches the saved config.
    loadedFacts.value += tn.name to manager.factsOf(tn.name)
}
