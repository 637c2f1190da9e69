/*
 * Builds the app's long-lived objects from system properties and opens one window. In that window,
 * App switches among screens through a shared Screen state. The tunnel manager, backend and
 * platform client are made once in main and handed down. App keeps the screen, the settings, the
 * update offer, one error message and a cache of tunnel facts, and passes these states to the
 * screens, which change them directly. Failures from screen actions go through report or attempt,
 * which turn them into text with describe and place it in an error state that an ErrorCard shows.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.ShieldClient
import swiss.cybetower.connect.desktop.Strings.t
import swiss.cybetower.connect.desktop.ui.ConnectTheme
import swiss.cybetower.connect.desktop.ui.DesktopSettings
import swiss.cybetower.connect.desktop.ui.explain
import java.io.File
import java.util.Locale

/**
 * Starts the app. System properties point it elsewhere: connect.data (the app's folder),
 * connect.api and connect.authApi (the SHIELD platform), connect.updates (the update manifest).
 */
fun main() {
    // Set before any window is built, so the first t() calls already use the language of the JVM's
    // default locale.
    Strings.setLanguage(Locale.getDefault().language)
    // With no connect.data property the folder is .cybetower-connect in the user's home; its run
    // and tunnels subfolders go to the backend and the manager.
    val dataDir = File(System.getProperty("connect.data", System.getProperty("user.home") + "/.cybetower-connect"))
    val backend = TunnelBackend(File(dataDir, "run"))
    // The same backend instance goes to the manager and to App, so tunnel states and the installer
    // both run through one object.
    val manager = DesktopTunnelManager(File(dataDir, "tunnels"), DesktopCipherProvider(dataDir), backend)
    val client = ShieldClient(
        api = System.getProperty("connect.api", "https://api.platform.example/api/v1/bastion/"),
        authApi = System.getProperty("connect.authApi", "https://api.platform.example/api/auth/"),
    )
    val manifest = System.getProperty("connect.updates", Updates.MANIFEST)
    application {
        // Closing the window ends the whole application.
        Window(onCloseRequest = ::exitApplication, title = t("app_name")) {
            // The theme follows the system's dark setting.
            ConnectTheme(dark = isSystemInDarkTheme()) {
                Surface(Modifier.fillMaxSize()) { App(manager, backend, client, dataDir, manifest) }
            }
        }
    }
}

@Composable
private fun App(manager: DesktopTunnelManager, backend: TunnelBackend, client: ShieldClient, dataDir: File, manifest: String) {
    // These states live in App, so switching screens keeps the settings, the update offer, the
    // error and the loaded facts; the tunnel list is the first screen.
    val screen = remember { mutableStateOf<Screen>(Screen.Tunnels) }
    // Settings are read from the data folder once, on the first composition.
    val settings = remember { mutableStateOf(DesktopSettings.load(dataDir)) }
    val update = remember { mutableStateOf<Updates.Available?>(null) }
    val updating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Facts by tunnel name, handed to the detail screen as its cache; being held here, they
    // outlive that screen.
    val facts = remember { mutableStateOf<Map<String, TunnelFacts>>(emptyMap()) }
    // Bound to App's composition, so jobs launched from any screen keep running when the screen
    // changes.
    val scope = rememberCoroutineScope()
    // Runs once per composition of App: the manifest check happens on the IO dispatcher, and its
    // result, possibly null, decides whether a banner shows.
    LaunchedEffect(Unit) { update.value = withContext(Dispatchers.IO) { Updates.check(manifest) } }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The app-wide error sits above every screen, and Dismiss clears it.
        error.value?.let { ErrorCard(it) { error.value = null } }
        when (val s = screen.value) {
            Screen.Tunnels -> TunnelList(manager, screen, error, scope) {
                // The banner exists only while an offer is known; installUpdateAction receives the
                // offer state, the updating flag, the error and the backend.
                update.value?.let { UpdateBanner(it, updating.value, installUpdateAction(update, updating, error, scope, backend)) }
            }
            is Screen.Detail -> TunnelDetail(manager, s.name, screen, facts, error, scope)
            // ShieldScreen keeps its own error state instead of this app-wide one.
            Screen.Shield -> ShieldScreen(client, manager, settings, screen, scope)
            Screen.Settings -> {
                TitleRow(t("settings"), screen)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each flip is saved at once, so the choice survives a restart; copy keeps the
                    // other settings as they were.
                    Switch(settings.value.protectNew, { settings.value = settings.value.copy(protectNew = it).also { s -> s.save(dataDir) } })
                    Text(t("protect_new_tunnels"))
                }
                Text(t("desktop_protect_note"), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The screen's title, with Back to the tunnel list. */
@Composable
internal fun TitleRow(title: String, screen: MutableState<Screen>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Back always returns to the tunnel list, whatever screen is shown.
        TextButton({ screen.value = Screen.Tunnels }) { Text(t("back")) }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun ErrorCard(message: String, onDismiss: () -> Unit) {
    Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The message takes the remaining width, so the Dismiss button stays visible.
            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onDismiss) { Text(t("dismiss")) }
        }
    }
}

@Composable
private fun UpdateBanner(offer: Updates.Available, updating: Boolean, install: () -> Unit) {
    Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t("update_title"), style = MaterialTheme.typography.titleMedium)
                Text(t("update_body", offer.version))
            }
            Spacer(Modifier.padding(4.dp))
            // While updating, the install button is replaced by a progress text, so it cannot be
            // pressed twice.
            if (updating) Text(t("update_downloading")) else TextButton(install) { Text(t("update_install")) }
        }
    }
}

/** The text of a failure: the platform's refusal, a config line that cannot be read, or the error's own words. */
internal fun describe(e: Exception): String = when (e) {
    is EnrollException -> explain(e)
    is WgConfig.ParseException -> t("error_import_line", e.line, e.message.orEmpty())
    else -> e.message ?: e.toString()
}

/** Runs [block]; a failure lands in [error], through [text]. */
internal suspend fun report(error: MutableState<String?>, text: (String) -> String = { it }, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        // Cancellation is passed on and never shown as an error, so the coroutine stops as it
        // should.
        throw e
    } catch (e: Exception) {
        // A block cancelled meanwhile reports nothing.
        currentCoroutineContext().ensureActive()
        // text can wrap the described message, as the toggle button does with error_toggle.
        error.value = text(describe(e))
    }
}

/** Runs [block] in [this] scope, as [report] does. */
internal fun CoroutineScope.attempt(error: MutableState<String?>, text: (String) -> String = { it }, block: suspend () -> Unit) =
    launch { report(error, text, block) }
