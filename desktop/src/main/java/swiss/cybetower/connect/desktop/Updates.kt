package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import swiss.cybetower.connect.core.enroll.Enrollment
import java.io.File
import java.net.URI

/** The new-version check: a small JSON manifest `{"version": "...", "url": "..."}` at a URL. */
object Updates {
    const val VERSION = "0.1.0"
    const val MANIFEST = "https://files.acme.example/desktop/latest.json"

    @Serializable
    data class Available(val version: String, val url: String)

    /** The version the manifest offers when it is newer than [current]; null otherwise or when it cannot be read. */
    fun check(manifestUrl: String, current: String = VERSION): Available? = runCatching {
        val offer = Enrollment.json.decodeFromString(Available.serializer(), URI(manifestUrl).toURL().readText())
        offer.takeIf { newer(it.version, current) }
    }.getOrNull()

    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}

/** Downloads the offered update off the UI thread and hands it to [backend] to install. */
internal fun installUpdate(
    update: MutableState<Updates.Available?>,
    updating: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    backend: TunnelBackend,
) {
    val offer = update.value ?: return
    updating.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                val file = File.createTempFile("connect-update-", "-" + offer.url.substringAfterLast('/'))
                URI(offer.url).toURL().openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                try {
                    backend.install(file)
                } finally {
                    file.delete()
                }
            }
            update.value = null
        } catch (e: Exception) {
            error.value = Strings.t("update_failed", e.message ?: e.toString())
        } finally {
            updating.value = false
        }
    }
}
