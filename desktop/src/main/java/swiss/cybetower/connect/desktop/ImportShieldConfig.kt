/*
 * Imports config text under the fixed name shield.conf, passing along the current protectNew
 * setting.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.desktop.ui.DesktopSettings

internal suspend fun importShieldConfig(
    manager: DesktopTunnelManager,
    settings: MutableState<DesktopSettings>,
    text: String,
) = manager.import("shield.conf", text, settings.value.protectNew)
