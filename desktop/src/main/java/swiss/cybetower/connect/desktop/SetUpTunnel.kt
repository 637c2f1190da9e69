/*
 * Passes the tunnel's name and the up flag to the manager's setUp.
 */
package swiss.cybetower.connect.desktop

internal suspend fun setUpTunnel(manager: DesktopTunnelManager, tn: TunnelItem, up: Boolean) {
    manager.setUp(tn.name, up)
}
