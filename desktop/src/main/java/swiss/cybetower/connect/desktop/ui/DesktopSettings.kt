package swiss.cybetower.connect.desktop.ui

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** The app's settings, kept as `settings.json` in the app's folder. */
@Serializable
data class DesktopSettings(val protectNew: Boolean = false) {
    fun save(dir: File) {
        dir.mkdirs()
        File(dir, "settings.json").writeText(json.encodeToString(serializer(), this))
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** The stored settings, or the defaults when there are none or they cannot be read. */
        fun load(dir: File): DesktopSettings =
            runCatching { json.decodeFromString(serializer(), File(dir, "settings.json").readText()) }.getOrDefault(DesktopSettings())
    }
}
