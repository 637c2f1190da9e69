/*
 * Renames a tunnel, then switches the screen to the detail view under the new name.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState

internal suspend fun renameTunnel(
    manager: DesktopTunnelManager,
    tn: TunnelItem,
    newName: String,
    screen: MutableState<Screen>,
) {
    manager.rename(tn.name, newName)
    screen.value = Screen.Detail(newName)
}
