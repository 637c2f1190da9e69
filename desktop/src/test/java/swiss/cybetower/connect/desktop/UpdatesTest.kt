/*
 * Tests the update check and install against a TestServer. check must offer only a strictly newer
 * manifest. Installing must either run the served script or report why not, keeping the offer on
 * failure.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdatesTest {
    /**
     * 0.10.0 beats 0.9.1 because the parts compare as numbers, 10 against 9, not as text.
     */
    @Test
    fun `the check offers only a newer version`() = TestServer { path, _ ->
        when (path) {
            "/newer.json" -> 200 to """{"version":"0.10.0","url":"http://h/a.sh"}"""
            "/equal.json" -> 200 to """{"version":"0.1.0","url":"http://h/a.sh"}"""
            else -> 200 to "not json"
        }
    }.use { s ->
        assertEquals(Updates.Available("0.10.0", "http://h/a.sh"), Updates.check("${s.url}/newer.json", "0.9.1"))
        // An equal version is not offered, and a body that is not JSON gives null rather than an
        // error.
        assertNull(Updates.check("${s.url}/equal.json", "0.1.0"))
        assertNull(Updates.check("${s.url}/bad.json", "0.1.0"))
    }

    @Test
    fun `install downloads the update and runs it, or says why not`(@TempDir dir: File) = TestServer { path, _ ->
        if (path == "/setup.sh") 200 to "#!/bin/sh\ntouch '${dir.path}/installed'\n" else 404 to ""
    }.use { s ->
        val update = mutableStateOf<Updates.Available?>(Updates.Available("0.2.0", "${s.url}/setup.sh"))
        val updating = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val backend = TunnelBackend(File(dir, "run"))
        runBlocking { installUpdateAction(update, updating, error, this, backend)() }
        // The installed file appears only if the served script actually ran.
        assertTrue(File(dir, "installed").exists())
        assertNull(update.value)
        assertNull(error.value)

        update.value = Updates.Available("0.2.0", "${s.url}/missing.sh")
        // The server answers 404 for missing.sh, so the download fails, the error is set and the
        // offer stays.
        runBlocking { installUpdateAction(update, updating, error, this, backend)() }
        // Only the fixed start of the message is compared, since the detail after it depends on
        // the failure.
        assertTrue(error.value!!.startsWith(Strings.t("update_failed", "").trimEnd()), error.value)
        assertEquals("0.2.0", update.value?.version)
        assertEquals(false, updating.value)
    }
}
