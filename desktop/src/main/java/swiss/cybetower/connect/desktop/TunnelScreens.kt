/*
 * Draws the tunnel list and a tunnel's detail screen from the manager's tunnels and dnsTests
 * flows, so every change the manager publishes redraws them. Actions launch in the passed scope
 * through attempt, so their failures land in the shared error state. Toggling, loading and editing
 * facts, renaming and DNS tests go to helpers that take the manager and the tunnel. The detail
 * screen reads its facts from a cache owned by the caller, and its edit and rename dialogs share
 * one Dialog that closes only after a save succeeds.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import swiss.cybetower.connect.desktop.Strings.t
import swiss.cybetower.connect.desktop.ui.testDns

/**
 * Two parts joined by a middle dot: the up or down text, then the protected text.
 */
private fun stateOf(tn: TunnelItem) =
    t(if (tn.up) "state_up" else "state_down") + "  ·  " + t(if (tn.protected) "protected_on" else "protected_off")

/**
 * The wanted state is the opposite of the one shown at the click, and a failure is shown wrapped
 * in error_toggle.
 */
@Composable
private fun ToggleButton(manager: DesktopTunnelManager, tn: TunnelItem, error: MutableState<String?>, scope: CoroutineScope) =
    Button({ scope.attempt(error, { t("error_toggle", it) }) { setUpTunnel(manager, tn, !tn.up) } }) {
        Text(t(if (tn.up) "disconnect" else "connect"))
    }

@Composable
internal fun TunnelList(
    manager: DesktopTunnelManager,
    screen: MutableState<Screen>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    banner: @Composable () -> Unit,
) {
    // Collected as state, so the manager's refresh after each action redraws the list.
    val tunnels by manager.tunnels.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(t("app_name"), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        TextButton({ screen.value = Screen.Shield }) { Text(t("shield_login")) }
        TextButton({ screen.value = Screen.Settings }) { Text(t("settings")) }
    }
    // The caller's slot, which App fills with the update banner.
    banner()
    // With no stored tunnels, a hint shows and no cards.
    if (tunnels.isEmpty()) {
        Text(t("empty_title"), style = MaterialTheme.typography.titleMedium)
        Text(t("empty_body_desktop"))
    }
    for (tn in tunnels) {
        // The whole card opens the detail screen, while the toggle inside it acts on its own.
        Card(Modifier.fillMaxWidth().clickable { screen.value = Screen.Detail(tn.name) }) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(tn.name, style = MaterialTheme.typography.titleMedium)
                    Text(stateOf(tn), style = MaterialTheme.typography.bodySmall)
                }
                ToggleButton(manager, tn, error, scope)
            }
        }
    }
}

@Composable
internal fun TunnelDetail(
    manager: DesktopTunnelManager,
    name: String,
    screen: MutableState<Screen>,
    loadedFacts: MutableState<Map<String, TunnelFacts>>,
    error: MutableState<String?>,
    scope: CoroutineScope,
) {
    // A name that is no longer among the stored tunnels, for example after a rename, shows just
    // the title with Back.
    val tn = manager.tunnels.collectAsState().value.find { it.name == name } ?: return TitleRow(name, screen)
    // The manager keeps this, so the last test's result is still there after leaving and coming
    // back.
    val dnsTest = manager.dnsTests.collectAsState().value[name]
    var testing by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Keyed on the name, so facts load once per tunnel shown; the cache belongs to the caller and
    // outlives this screen.
    LaunchedEffect(name) { report(error) { loadTunnelFacts(manager, tn, loadedFacts) } }
    TitleRow(name, screen)
    Text(stateOf(tn))
    // Until the facts load, neither the rows nor the edit dialog appear.
    val f = loadedFacts.value[name]
    if (f != null) {
        // A missing MTU or keepalive shows as an empty value, and keepalive gets an s for seconds.
        for ((key, value) in listOf(
            "fact_addresses" to f.addresses.joinToString(", "),
            "fact_dns" to f.dns.joinToString(", "),
            "fact_mtu" to (f.mtu?.toString() ?: ""),
            "fact_endpoint" to f.endpoint,
            "fact_allowed" to f.allowedIps.joinToString(", "),
            "fact_keepalive" to (f.keepalive?.let { "$it s" } ?: ""),
            "fact_peer_key" to f.peerKey,
        )) Row {
            Text(t(key), Modifier.width(140.dp), style = MaterialTheme.typography.labelLarge)
            Text(value)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ToggleButton(manager, tn, error, scope)
        OutlinedButton({ editing = true }) { Text(t("edit_title")) }
        OutlinedButton({ renaming = true }) { Text(t("rename")) }
        // testing is set before the job starts, so the button is disabled at once; testDns is
        // given a setter to change it.
        OutlinedButton({ testing = true; scope.attempt(error) { testDns({ testTunnelDns(manager, tn) }, { testing = it }) } }, enabled = !testing) {
            Text(t("dns_test"))
        }
    }
    when {
        testing -> Text(t("dns_test_running"))
        dnsTest is DnsTest.Answered -> Text(t("dns_test_ok", dnsTest.server, dnsTest.ms))
        dnsTest is DnsTest.Refused -> Text(t("dns_test_error", dnsTest.server, dnsTest.code))
        dnsTest is DnsTest.Silent -> Text(t("dns_test_timeout", dnsTest.server))
        dnsTest == DnsTest.NoServer -> Text(t("dns_test_none"))
    }
    if (editing && f != null) {
        // Remembered inside the dialog branch, so the fields start from the loaded facts each time
        // the dialog opens, and edits are dropped on cancel.
        val endpoint = remember { mutableStateOf(f.endpoint) }
        val mtu = remember { mutableStateOf(f.mtu?.toString() ?: "") }
        val dns = remember { mutableStateOf(f.dns.joinToString(", ")) }
        Dialog(t("edit_title"), t("edit_body_desktop"), listOf(t("fact_endpoint") to endpoint, t("fact_mtu") + " · " + t("mtu_hint") to mtu, t("fact_dns") + " · " + t("dns_servers_hint") to dns), error, scope, { editing = false }) {
            editTunnel(manager, tn, dns.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }, mtu.value.trim().toIntOrNull(), endpoint.value.trim(), loadedFacts)
        }
    }
    if (renaming) {
        val newName = remember { mutableStateOf(name) }
        // The dialog shows its own refusal in its body, in place of the hint, rather than in the
        // screen's error.
        val refusal = remember { mutableStateOf<String?>(null) }
        Dialog(t("rename"), refusal.value ?: t("name_tunnel_hint"), listOf(t("name_tunnel_title") to newName), refusal, scope, { renaming = false }) {
            renameTunnel(manager, tn, newName.value.trim(), screen)
        }
    }
}

/** A dialog of text fields; Save runs [save] and closes it, or leaves it open with the failure in [error]. */
@Composable
private fun Dialog(
    title: String,
    body: String,
    fields: List<Pair<String, MutableState<String>>>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    close: () -> Unit,
    save: suspend () -> Unit,
) {
    // Clicking outside or Cancel closes the dialog without saving. Save closes it only if save
    // returns; a thrown failure skips close and lands in error.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(body)
                for ((label, state) in fields) {
                    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = { Button({ scope.attempt(error) { save(); close() } }) { Text(t("save")) } },
        dismissButton = { TextButton(close) { Text(t("cancel")) } },
    )
}
