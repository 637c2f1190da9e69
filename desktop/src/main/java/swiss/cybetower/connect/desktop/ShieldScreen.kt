/*
 * Lets the user activate a SHIELD access on this desktop in one of two ways: through an activation
 * link with an optional one-time code, or through an account sign-in that lists the user's
 * accesses. Both ways end in activate, which sends the public half of a key pair kept for as long
 * as the screen stays. activateHere then imports the returned config and brings the tunnel up.
 * ShieldScreen keeps its own error and busy states: start marks a request in progress, and
 * activate clears busy when its request ends. After a success only the result and a way to open
 * the tunnel remain, and leaving the screen logs the client out.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient
import swiss.cybetower.connect.desktop.Strings.t
import swiss.cybetower.connect.desktop.ui.DesktopSettings
import swiss.cybetower.connect.desktop.ui.DeviceKey
import swiss.cybetower.connect.desktop.ui.enrollFlow
import swiss.cybetower.connect.desktop.ui.fetchClaimInfo
import swiss.cybetower.connect.desktop.ui.serverRequest
import swiss.cybetower.connect.desktop.ui.submitLogin

/** The token of an activation link (its last path segment), or the token itself; null when it is neither. */
internal fun tokenOf(link: String): String? =
    link.trim().trimEnd('/').substringAfterLast('/').takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,128}")) }

/**
 * Activation from SHIELD, by link or by account. A key pair is made here; [request] sends its
 * public half, and the config that comes back is completed with the private half, imported and
 * brought up. Returns the tunnel's name.
 */
internal suspend fun activateHere(
    manager: DesktopTunnelManager,
    settings: MutableState<DesktopSettings>,
    key: DeviceKey,
    request: (String) -> String,
): String {
    // The request runs on the IO dispatcher. serverRequest is handed the request and the public
    // key, and what it returns is the config that complete fills in with the private half.
    val config = withContext(Dispatchers.IO) { serverRequest(request, key.publicKey) }
    // Import comes before bring-up, because the tunnel is brought up by the name under which the
    // config was stored.
    val name = importShieldConfig(manager, settings, key.complete(config))
    setUpTunnelByName(manager, name)
    return name
}

@Composable
internal fun ShieldScreen(
    client: ShieldClient,
    manager: DesktopTunnelManager,
    settings: MutableState<DesktopSettings>,
    screen: MutableState<Screen>,
    scope: CoroutineScope,
) {
    // Leaving this screen signs out.
    DisposableEffect(Unit) { onDispose { client.logout() } }
    // One key pair is made per stay on this screen, so a retry after a refusal, such as one asking
    // for a one-time code, sends the same public key.
    val key = remember { DeviceKey.generate() }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The activated tunnel's name; once it is set, the screen stops after the result below.
    var done by remember { mutableStateOf<String?>(null) }
    // 0 is the link tab and 1 is the account tab.
    var tab by remember { mutableStateOf(0) }
    // Each request starts busy and with no refusal shown.
    fun start() {
        busy.value = true
        error.value = null
    }
    fun activate(request: (String) -> String, onRefusal: (EnrollException) -> Unit = {}) {
        start()
        // The job runs in the caller's scope rather than this screen's, so leaving the screen does
        // not cancel it; its failure is described into this screen's error.
        scope.attempt(error) {
            try {
                done = activateHere(manager, settings, key, request)
            } catch (e: EnrollException) {
                // onRefusal sees the refusal first, and rethrowing lets attempt still show it.
                onRefusal(e)
                throw e
            } finally {
                // busy drops on success, on a refusal and on any other failure alike, so the
                // buttons come back.
                busy.value = false
            }
        }
    }
    TitleRow(t("shield_login"), screen)
    Text(t("shield_login_body"), style = MaterialTheme.typography.bodySmall)
    error.value?.let { ErrorCard(it) { error.value = null } }
    done?.let {
        Text(t("shield_done", it))
        Button({ screen.value = Screen.Detail(it) }) { Text(t("shield_open_tunnel")) }
        // Returning here keeps the tabs and forms off the screen after a success.
        return
    }
    TabRow(tab) {
        Tab(tab == 0, { tab = 0 }, text = { Text(t("shield_tab_link")) })
        Tab(tab == 1, { tab = 1 }, text = { Text(t("shield_tab_account")) })
    }
    if (tab == 0) {
        // These states live in this branch, so switching to the account tab and back empties the
        // link, the label and the code.
        var link by remember { mutableStateOf("") }
        var label by remember { mutableStateOf<String?>(null) }
        var needCode by remember { mutableStateOf(false) }
        var code by remember { mutableStateOf("") }
        val token = tokenOf(link)
        Text(t("shield_link_body"))
        // Any edit drops the fetched label and the code request, which hides Activate until the
        // new link is checked.
        OutlinedTextField(link, { link = it; label = null; needCode = false }, label = { Text(t("shield_link_title")) }, singleLine = true)
        // Nothing is flagged while the field is blank.
        if (link.isNotBlank() && token == null) Text(t("shield_link_invalid"), color = MaterialTheme.colorScheme.error)
        // Keyed on the token: a new token cancels the pending lookup, and report then shows
        // nothing for the cancelled one, so only the current link's answer appears.
        LaunchedEffect(token) {
            // A new link drops the answer and the refusal of the one before.
            error.value = null
            // A failed lookup leaves label null, so Activate stays hidden.
            if (token != null) report(error) { label = withContext(Dispatchers.IO) { fetchClaimInfo(client, token) }.label }
        }
        label?.let { Text(t("shield_access_for", it), style = MaterialTheme.typography.titleMedium) }
        if (needCode) OutlinedTextField(code, { code = it }, label = { Text(t("shield_otp")) }, singleLine = true)
        // Activate needs both a valid token and the claim info for that token.
        if (token != null && label != null) Button({
            // The code is sent, trimmed, only after the platform has asked for one; before that it
            // is null.
            activate({ pub -> client.claim(token, Enrollment.ClaimRequest(pub, code.trim().takeIf { needCode })) }) {
                // An OTP_REQUIRED refusal reveals the code field. The refusal still shows in the
                // error card, and the next press sends the code.
                if (it.kind == EnrollException.Kind.OTP_REQUIRED) needCode = true
            }
        }, enabled = !busy.value) { Text(t("shield_activate_link")) }
        return
    }
    // Account sign-in state; like the link's, it is dropped when the link tab is chosen.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val peers = remember { mutableStateOf<List<Enrollment.Peer>>(emptyList()) }
    // pending holds a sign-in that waits for a second factor, and method is the chosen factor,
    // empty until a chip is picked.
    val pending = remember { mutableStateOf<Enrollment.LoginResponse?>(null) }
    val method = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    var moving by remember { mutableStateOf<Enrollment.Peer?>(null) }
    // Copied to a local so that it can be used as non-null in its branch.
    val p = pending.value
    // Order matters. Once accesses are listed, they show whatever pending holds; otherwise a
    // waiting sign-in shows the second-factor form, and only then the sign-in form.
    when {
        peers.value.isNotEmpty() -> {
            Text(t("shield_peers_title"), style = MaterialTheme.typography.titleMedium)
            for (peer in peers.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // An access with no activation time is new; one with a time is shown with where
                // and when it is active.
                Text(if (peer.activatedAt == null) t("shield_peer_new", peer.name) else t("shield_peer_on", peer.name, where(peer)))
                TextButton({
                    // A new access is activated at once, while one already active first opens the
                    // confirmation below.
                    if (peer.activatedAt == null) activate({ pub -> client.activate(peer.id, Enrollment.ActivateRequest(pub)) }) else moving = peer
                }, enabled = !busy.value) { Text(t("shield_activate")) }
            }
        }
        p != null -> {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only methods listed in MFA_METHODS get a chip. "totp" is labelled as a one-time
                // code and every other method as a recovery code.
                for (m in p.availableMethods.filter { it in Enrollment.MFA_METHODS }) {
                    FilterChip(method.value == m, { method.value = m }, { Text(t(if (m == "totp") "shield_otp" else "shield_recovery")) })
                }
            }
            // The field is labelled as a recovery code only when recovery is chosen, and as a
            // one-time code otherwise, including before any choice.
            OutlinedTextField(code.value, { code.value = it }, label = { Text(t(if (method.value == "recovery") "shield_recovery" else "shield_otp")) }, singleLine = true)
            Button({
                start()
                // Launched without attempt: enrollFlow is handed setters for the code, the pending
                // sign-in, the accesses, the error and busy.
                scope.launch {
                    enrollFlow(client, p, code, method, { code.value = it }, { pending.value = it }, { peers.value = it }, { error.value = it }, { busy.value = it })
                }
            }, enabled = !busy.value) { Text(t("shield_signin")) }
        }
        else -> {
            OutlinedTextField(email.value, { email.value = it }, label = { Text(t("shield_username")) }, singleLine = true)
            OutlinedTextField(password.value, { password.value = it }, label = { Text(t("shield_password")) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            Button({
                start()
                // submitLogin gets the states themselves and sets them.
                scope.launch { submitLogin(client, email, password, peers, pending, method, error, busy) }
            }, enabled = !busy.value) { Text(t("shield_signin")) }
        }
    }
    // Any way out of the dialog clears moving. Confirm clears it too, then activates the access
    // the same way as a new one.
    moving?.let { peer ->
        AlertDialog(
            onDismissRequest = { moving = null },
            title = { Text(t("shield_inuse_title")) },
            text = { Text(t("shield_inuse_body", peer.name, where(peer))) },
            confirmButton = {
                Button({ moving = null; activate({ pub -> client.activate(peer.id, Enrollment.ActivateRequest(pub)) }) }) { Text(t("shield_inuse_confirm")) }
            },
            dismissButton = { TextButton({ moving = null }) { Text(t("cancel")) } },
        )
    }
}

/** Where and when an access is activated. */
private fun where(peer: Enrollment.Peer) = listOfNotNull(peer.activatedOn, peer.activatedAt).joinToString(", ")
