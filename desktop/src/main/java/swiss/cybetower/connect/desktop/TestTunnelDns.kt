/*
 * Runs the manager's DNS test for the tunnel, identified by name.
 */
package swiss.cybetower.connect.desktop

internal suspend fun testTunnelDns(manager: DesktopTunnelManager, tn: TunnelItem) {
    manager.testDns(tn.name)
}
