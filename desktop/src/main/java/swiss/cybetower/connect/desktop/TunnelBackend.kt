package swiss.cybetower.connect.desktop

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Runs tunnels through WireGuard's own tools: `wg-quick up|down <file>` and `wg show interfaces`.
 * While a tunnel is up its opened config lies in [runDir] as `<name>.conf`, readable by the owner
 * only, and is deleted when it goes down. Also runs a downloaded installer.
 */
class TunnelBackend(private val runDir: File) {

    /** Brings [config] up as [name]; one already up under that name goes down first, so the new config takes its place. */
    fun up(name: String, config: ByteArray) {
        if (name in running()) down(name)
        runDir.mkdirs()
        val file = File(runDir, "$name.conf")
        file.delete()
        file.createNewFile()
        file.setReadable(false, false); file.setReadable(true, true)
        file.setWritable(false, false); file.setWritable(true, true)
        file.writeBytes(config)
        try {
            run("wg-quick", "up", file.path)
        } catch (e: IOException) {
            file.delete()
            throw e
        }
    }

    fun down(name: String) {
        val file = File(runDir, "$name.conf")
        run("wg-quick", "down", file.path)
        file.delete()
    }

    /** The names of the tunnels that are up. */
    fun running(): Set<String> = run("wg", "show", "interfaces").split(Regex("\\s+")).filter { it.isNotEmpty() }.toSet()

    /** Runs a downloaded installer; a non-zero exit is a failure. */
    fun install(installer: File) {
        installer.setExecutable(true, true)
        run(installer.absolutePath)
    }

    /** Runs a tool and returns its output; a failure to start or a non-zero exit throws with the tool's words. */
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw IOException(out.trim().ifEmpty { "${cmd[0]} failed" })
        }
        return out
    }
}
