/*
 * Fetches one tunnel's facts and stores them under its name, replacing any earlier entry.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState

internal suspend fun loadTunnelFacts(
    manager: DesktopTunnelManager,
    tn: TunnelItem,
    loadedFacts: MutableState<Map<String, TunnelFacts>>,
) {
    loadedFacts.value += tn.name to manager.factsOf(tn.name)
}
