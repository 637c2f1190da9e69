/*
 * Calls the manager's setUp by tunnel name, always passing true.
 */
package swiss.cybetower.connect.desktop

internal suspend fun setUpTunnelByName(manager: DesktopTunnelManager, name: String) {
    manager.setUp(name, true)
}
