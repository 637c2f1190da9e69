package swiss.cybetower.connect.desktop

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util
import swiss.cybetower.connect.core.store.CipherProvider
import swiss.cybetower.connect.core.store.ConfigCipher
import java.io.File
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Desktop cipher provider. Both [device] and [auth] return an AES-GCM cipher keyed
 * by the same master key; [auth] does not use its timeout.
 *
 * The master key is a 32-byte key generated on first use and kept in `master.key`
 * in [dir], sealed at rest by the platform:
 *  - Windows: DPAPI (`Crypt32Util.cryptProtectData`), always.
 *  - macOS with [useKeyring]: the key lives in the login Keychain (`security`).
 *  - Linux with [useKeyring]: the key lives in the Secret Service (`secret-tool`).
 *  - Otherwise the key is stored as is, in a file restricted to the owner.
 */
class DesktopCipherProvider(
    private val dir: File,
    private val useKeyring: Boolean = Platform.isLinux() || Platform.isMac(),
) : CipherProvider {

    private val keyFile = File(dir, "master.key")

    override fun device(): ConfigCipher = AesGcmCipher { key() }

    override fun auth(timeoutSeconds: Int): ConfigCipher = AesGcmCipher { key() }

    /** The master key, created and sealed on first use. */
    @Synchronized
    fun key(): ByteArray {
        // An existing file is never replaced. A locked keyring or unknown marker throws rather
        // than creating a new key.
        if (keyFile.exists()) return unwrap(keyFile.readBytes())
        dir.mkdirs()
        val created = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // The key is written under a temporary name and renamed afterwards, so `master.key` never
        // appears half-written.
        val tmp = File(dir, "master.key.tmp")
        tmp.delete(); tmp.createNewFile()
        // Restrict to the owner before the key is written, then take the final name.
        try {
            // Access is first removed for everyone, then granted back to the owner only. The order
            // matters.
            tmp.setReadable(false, false); tmp.setReadable(true, true)
            tmp.setWritable(false, false); tmp.setWritable(true, true)
        } catch (_: Exception) { /* best effort */ }
        tmp.writeBytes(wrap(created))
        if (!tmp.renameTo(keyFile)) throw GeneralSecurityException("Cannot create the master key")
        return created
    }

    /** Seal the key with the platform's mechanism, or store it as is if none is used. */
    private fun wrap(key: ByteArray): ByteArray = when {
        // Windows is checked first, so DPAPI is used there whatever `useKeyring` says.
        Platform.isWindows() -> "DPAPI1".encodeToByteArray() + Crypt32Util.cryptProtectData(key)
        useKeyring && Platform.isMac() &&
            keychain("add-generic-password", "-U", "-w", Base64.getEncoder().encodeToString(key)) != null ->
            "KEYCH1".encodeToByteArray()
        useKeyring && Platform.isLinux() &&
            secretTool("store", arrayOf("--label=CYBETOWER Connect master key"), Base64.getEncoder().encodeToString(key)) != null ->
            "SECRET1".encodeToByteArray()
        // Fallback (keyring unavailable or disabled): the key is still owner-only via
        // the file permissions.
        else -> "PLAIN1".encodeToByteArray() + key
    }

    /** Recover the key from whatever the platform sealed it with. */
    private fun unwrap(blob: ByteArray): ByteArray = unwrapWith(
        blob,
        { secretTool("lookup", emptyArray()) },
        { keychain("find-generic-password", "-w") },
    )

    internal fun unwrapWith(b: ByteArray, secret: () -> String?, keychain: () -> String?): ByteArray {
        // Blobs shorter than the marker never match, so an empty file ends in "Unknown master key
        // format".
        fun has(m: String) = b.size >= m.length && b.copyOfRange(0, m.length).decodeToString() == m
        return when {
            // The payload follows the 6-byte marker.
            has("DPAPI1") -> Crypt32Util.cryptUnprotectData(b.copyOfRange(6, b.size))
            // SECRET1 and KEYCH1 blobs hold only the marker, and the key itself is fetched from
            // the store.
            has("SECRET1") ->
                Base64.getDecoder().decode(secret()?.trim() ?: throw GeneralSecurityException("The login keyring is locked or unavailable"))
            has("KEYCH1") ->
                Base64.getDecoder().decode(keychain()?.trim() ?: throw GeneralSecurityException("The login keychain is locked or unavailable"))
            // The blob is the 6-byte marker plus the 32 raw key bytes.
            has("PLAIN1") -> b.copyOfRange(6, b.size)
            else -> throw GeneralSecurityException("Unknown master key format")
        }
    }

    // ── OS key-store invocations ─────────────────────────────────────────────
    // The Keychain and the Secret Service are driven through the CLI tools the OS
    // ships; a failure or non-zero exit yields null.

    private fun keychain(cmd: String, vararg opts: String): String? = runCatching {
        val p = ProcessBuilder(listOf("security", cmd, "-a", "swiss.cybetower.connect", "-s", "CYBETOWER Connect master key") + opts)
            .redirectErrorStream(true).start()
        // Output is read to the end before waiting, so the tool never stalls on a full pipe. The
        // timeout only starts once its output closes.
        val out = p.inputStream.bufferedReader().readText()
        // A timeout or non-zero exit gives null, which makes `wrap` fall through to the PLAIN1
        // form.
        if (p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) out else null
    }.getOrNull()

    private fun secretTool(action: String, extra: Array<String>, stdin: String? = null): String? = runCatching {
        val p = ProcessBuilder(listOf("secret-tool", action) + extra + listOf("application", "swiss.cybetower.connect", "purpose", "master-key"))
            .redirectErrorStream(true).start()
        // The stream is closed even with no input, so `secret-tool` sees end of input. `store`
        // reads the secret from it.
        p.outputStream.use { if (stdin != null) it.write(stdin.toByteArray()) }
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0) out else null
    }.getOrNull()
}
