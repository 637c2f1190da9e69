package swiss.cybetower.connect.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.store.CipherProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.random.Random

/** A stored tunnel as the list shows it. */
data class TunnelItem(val name: String, val up: Boolean, val protected: Boolean)

/** What the details screen shows of a stored config; never the private key. */
data class TunnelFacts(
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int?,
    val endpoint: String,
    val allowedIps: List<String>,
    val keepalive: Int?,
    val peerKey: String,
)

/** The outcome of the last DNS test of a tunnel. */
sealed interface DnsTest {
    data class Answered(val server: String, val ms: Long) : DnsTest
    data class Refused(val server: String, val code: Int) : DnsTest
    data class Silent(val server: String) : DnsTest
    data object NoServer : DnsTest
}

/**
 * The tunnels stored in [dir], each as `<name>.tunnel`: one byte that tells whether it is
 * protected, then the config sealed by [ciphers] (`auth` when protected, `device` otherwise).
 * Nothing is kept on disk in plain text; [backend] gets the opened config only to bring it up.
 */
class DesktopTunnelManager(
    private val dir: File,
    private val ciphers: CipherProvider,
    private val backend: TunnelBackend,
    private val dnsPort: Int = 53,
) {
    private val items = MutableStateFlow<List<TunnelItem>>(emptyList())
    val tunnels: StateFlow<List<TunnelItem>> = items
    val dnsTests = MutableStateFlow<Map<String, DnsTest>>(emptyMap())

    init {
        refresh()
    }

    /** Stores [text] under [name] without its `.conf`, and returns the name it is stored under. */
    suspend fun import(name: String, text: String, protect: Boolean): String = io {
        val n = name.removeSuffix(".conf")
        store(n, WgConfig.parse(text), protect)
        n
    }

    suspend fun factsOf(name: String): TunnelFacts = io {
        val c = open(name).first
        val p = c.peers.firstOrNull()
        TunnelFacts(c.iface.addresses, c.iface.dns, c.iface.mtu, p?.endpoint.orEmpty(), p?.allowedIps.orEmpty(), p?.keepalive, p?.publicKey.orEmpty())
    }

    suspend fun edit(name: String, change: (WgConfig) -> WgConfig) = io {
        val (config, protected) = open(name)
        store(name, change(config), protected)
    }

    suspend fun rename(old: String, new: String) = io {
        require(new.matches(Regex("[A-Za-z0-9_.-]{1,15}"))) { Strings.t("name_invalid") }
        require(!file(new).exists()) { Strings.t("name_exists") }
        check(old !in backend.running()) { Strings.t("rename_disconnect_first") }
        if (!file(old).renameTo(file(new))) throw IOException("cannot rename $old")
    }

    suspend fun setUp(name: String, up: Boolean) = io {
        if (up) backend.up(name, open(name).first.toText().toByteArray()) else backend.down(name)
    }

    /** One DNS query to the tunnel's first DNS server; the outcome goes to [dnsTests]. */
    suspend fun testDns(name: String) = io {
        val server = open(name).first.iface.dns.firstOrNull { it.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) || ':' in it }
        dnsTests.value += name to (if (server == null) DnsTest.NoServer else query(server))
    }

    private fun query(server: String): DnsTest {
        val id = Random.nextInt(0x10000)
        // Header with recursion desired and one question: example.com, type A, class IN.
        val q = ByteArrayOutputStream().apply {
            write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            for (label in listOf("example", "com")) { write(label.length); write(label.toByteArray()) }
            write(byteArrayOf(0, 0, 1, 0, 1))
        }.toByteArray()
        DatagramSocket().use { s ->
            s.soTimeout = 3_000
            val start = System.nanoTime()
            s.send(DatagramPacket(q, q.size, InetAddress.getByName(server), dnsPort))
            val buf = ByteArray(512)
            try {
                while (true) {
                    val r = DatagramPacket(buf, buf.size).also { s.receive(it) }
                    if (r.length < 4 || ((buf[0].toInt() and 0xff) shl 8 or (buf[1].toInt() and 0xff)) != id) continue
                    val rcode = buf[3].toInt() and 0x0f
                    return if (rcode == 0) DnsTest.Answered(server, (System.nanoTime() - start) / 1_000_000) else DnsTest.Refused(server, rcode)
                }
            } catch (_: SocketTimeoutException) {
                return DnsTest.Silent(server)
            }
        }
    }

    private fun file(name: String) = File(dir, "$name.tunnel")

    private fun cipher(protected: Boolean) = if (protected) ciphers.auth(0) else ciphers.device()

    private fun open(name: String): Pair<WgConfig, Boolean> {
        val b = file(name).takeIf { it.exists() }?.readBytes() ?: throw FileNotFoundException(name)
        val protected = b[0] == PROTECTED
        return WgConfig.parse(cipher(protected).open(b.copyOfRange(1, b.size)).decodeToString()) to protected
    }

    private fun store(name: String, config: WgConfig, protected: Boolean) {
        dir.mkdirs()
        val sealed = cipher(protected).seal(config.toText().toByteArray())
        val tmp = File(dir, "$name.tunnel.tmp")
        tmp.writeBytes(byteArrayOf(if (protected) PROTECTED else 0) + sealed)
        if (!tmp.renameTo(file(name))) throw IOException("cannot store $name")
    }

    /** Runs [block] off the UI thread, then reads the stored tunnels and their states again. */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } finally {
            refresh()
        }
    }

    private fun refresh() {
        val up = runCatching { backend.running() }.getOrDefault(emptySet())
        items.value = dir.listFiles { f -> f.name.endsWith(".tunnel") }.orEmpty().sortedBy { it.name }.map {
            val name = it.name.removeSuffix(".tunnel")
            TunnelItem(name, name in up, it.readBytes().firstOrNull() == PROTECTED)
        }
    }

    private companion object {
        const val PROTECTED: Byte = 1
    }
}
