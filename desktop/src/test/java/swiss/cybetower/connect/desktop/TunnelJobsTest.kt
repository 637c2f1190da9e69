/*
 * Runs the import, edit, rename, up/down and DNS-test handlers against a real
 * DesktopTunnelManager. Its storage, cipher key and running configs all live in the per-test
 * temporary folder. Before each test the WG_STUB_STATE folder is removed, so no tunnel counts as
 * up from an earlier test. Most tests import the shared conf, which lands under the name shield,
 * then read results through the manager's tunnels, facts and dnsTests states or from files under
 * run/. The last tests check storage: tunnel files hold no readable config, the master key file
 * has a fixed layout and mode, and unwrapWith accepts only known markers.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import swiss.cybetower.connect.desktop.ui.DesktopSettings
import swiss.cybetower.connect.desktop.ui.testDns
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.GeneralSecurityException
import kotlin.concurrent.thread
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The tunnel jobs through the app's handlers, a real manager, and the stand-in wg-quick and wg of stubs/bin. */
class TunnelJobsTest {
    @TempDir
    lateinit var dir: File
    /**
     * Besides the fields WgConfig models, this config holds ListenPort and PresharedKey. Those
     * only survive through the kept other keys. Its DNS list mixes an address with a search
     * domain.
     */
    private val conf = """
        [Interface]
        PrivateKey = cHJpdmF0ZS1rZXktb2YtdGhpcy1jb21wdXRlci0xMjM=
        Address = 10.66.0.2/32
        DNS = 127.0.0.1, corp.lan
        ListenPort = 51000

        [Peer]
        PublicKey = U0VSVkVSLUtFWQ==
        PresharedKey = UFNL
        Endpoint = vpn.example:51820
        AllowedIPs = 10.66.0.0/24, 10.1.0.0/16
        PersistentKeepalive = 25
    """.trimIndent()
    /**
     * Filled by loadTunnelFacts and editTunnel, keyed by tunnel name.
     */
    private val facts = mutableStateOf<Map<String, TunnelFacts>>(emptyMap())

    /**
     * dnsPort lets the DNS test aim the manager at a local responder instead of port 53.
     */
    private fun manager(dnsPort: Int = 53) =
        DesktopTunnelManager(File(dir, "tunnels"), DesktopCipherProvider(dir, useKeyring = false), TunnelBackend(File(dir, "run")), dnsPort)

    /**
     * Imports through the app's own handler, with protect as the protectNew setting, and returns
     * the listed item under the name the import chose.
     */
    private fun imported(m: DesktopTunnelManager, text: String = conf, protect: Boolean = false) = runBlocking {
        val name = importShieldConfig(m, mutableStateOf(DesktopSettings(protectNew = protect)), text)
        m.tunnels.value.single { it.name == name }
    }

    @BeforeEach
    fun noTunnelUp() {
        File(System.getenv("WG_STUB_STATE")).deleteRecursively()
    }

    @Test
    fun `import then facts`() = runBlocking {
        val m = manager()
        val tn = imported(m, protect = true)
        // Protected because the setting asked for it, and down because importing does not bring a
        // tunnel up.
        assertEquals(TunnelItem("shield", up = false, protected = true), tn)
        loadTunnelFacts(m, tn, facts)
        // MTU is null because the config sets none. The other values come straight from the shared
        // config, lists in file order.
        val expected = TunnelFacts(
            listOf("10.66.0.2/32"), listOf("127.0.0.1", "corp.lan"), null, "vpn.example:51820",
            listOf("10.66.0.0/24", "10.1.0.0/16"), 25, "U0VSVkVSLUtFWQ==",
        )
        assertEquals(expected, facts.value["shield"])
    }

    @Test
    fun `protect new tunnels is kept across restarts and seals the next import under auth`() {
        DesktopSettings(protectNew = true).save(dir)
        val m = manager()
        val name = runBlocking { importShieldConfig(m, mutableStateOf(DesktopSettings.load(dir)), conf) }
        assertTrue(m.tunnels.value.single { it.name == name }.protected)
        // A folder with no settings.json loads as the defaults.
        assertEquals(DesktopSettings(), DesktopSettings.load(File(dir, "none")))
    }

    @Test
    fun `edit then facts, and every key it did not edit stays`() = runBlocking {
        val m = manager()
        val tn = imported(m)
        // Changes only DNS, MTU and endpoint. The edit itself refreshes the facts state.
        editTunnel(m, tn, listOf("9.9.9.9"), 1380, "other.example:51821", facts)
        val f = facts.value.getValue("shield")
        assertEquals(listOf("9.9.9.9"), f.dns)
        assertEquals(1380, f.mtu)
        assertEquals("other.example:51821", f.endpoint)
        // Bringing the tunnel up writes run/shield.conf, which shows the full text after the edit,
        // including keys the edit never touched.
        setUpTunnel(m, tn, true)
        val running = File(dir, "run/shield.conf").readText()
        for (kept in listOf("PrivateKey = cHJp", "ListenPort = 51000", "PresharedKey = UFNL", "AllowedIPs = 10.66.0.0/24, 10.1.0.0/16")) {
            assertTrue(kept in running, kept)
        }
        // A null MTU drops its line, so the facts read the MTU back as null.
        editTunnel(m, tn, emptyList(), null, "other.example:51821", facts)
        assertEquals(null, facts.value.getValue("shield").mtu)
    }

    @Test
    fun `rename then the details screen follows the new name`() = runBlocking {
        val m = manager()
        val screen = mutableStateOf<Screen>(Screen.Detail("shield"))
        renameTunnel(m, imported(m), "office-1", screen)
        assertEquals(Screen.Detail("office-1"), screen.value)
        assertEquals(listOf("office-1"), m.tunnels.value.map { it.name })
    }

    @Test
    fun `rename refuses a bad name, a taken name and a connected tunnel`() = runBlocking {
        val m = manager()
        val tn = imported(m)
        // A second tunnel named home makes that name taken.
        m.import("home.conf", conf, false)
        val screen = mutableStateOf<Screen>(Screen.Detail("shield"))
        // Each refusal arrives as an exception whose message is the localized text. A 16-character
        // name is refused just like one with a space.
        for ((name, refusal) in listOf("has space" to "name_invalid", "sixteen-chars-xx" to "name_invalid", "home" to "name_exists")) {
            assertEquals(Strings.t(refusal), assertFails { renameTunnel(m, tn, name, screen) }.message)
        }
        // Once the tunnel is up a rename is refused, and the detail screen still shows the old
        // name.
        setUpTunnel(m, tn, true)
        assertEquals(Strings.t("rename_disconnect_first"), assertFails { renameTunnel(m, tn, "other", screen) }.message)
        assertEquals(Screen.Detail("shield"), screen.value)
    }

    @Test
    fun `up then down, with the opened config owner-only only while it is up`() = runBlocking {
        val m = manager()
        val tn = imported(m)
        setUpTunnelByName(m, tn.name)
        assertTrue(m.tunnels.value.single().up)
        val running = File(dir, "run/shield.conf")
        // While the tunnel is up, the opened config is readable and writable by its owner alone.
        // Going down deletes it.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(running.toPath())))
        setUpTunnel(m, m.tunnels.value.single(), false)
        assertFalse(m.tunnels.value.single().up)
        assertFalse(running.exists())
    }

    /** Answers each DNS query with [rcode], or stays silent when it is null. */
    private fun responder(rcode: Int?): DatagramSocket {
        // Binds an ephemeral loopback port, so each case gets its own server. Closing the socket
        // through use ends the reader thread, because receive then throws inside runCatching.
        val s = DatagramSocket(0, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            runCatching {
                while (true) {
                    val q = DatagramPacket(buf, buf.size).also { s.receive(it) }
                    if (rcode == null) continue
                    // The reply is the query with the response flag set in byte 2. Byte 3 holds
                    // the recursion-available flag plus the rcode in its low bits, as the DNS
                    // header lays out, so rcode 2 makes byte 3 0x82.
                    val a = buf.copyOf(q.length).also { it[2] = (it[2].toInt() or 0x80).toByte(); it[3] = (0x80 or rcode).toByte() }
                    s.send(DatagramPacket(a, a.size, q.socketAddress))
                }
            }
        }
        return s
    }

    @Test
    fun `DNS test answered, refused, silent, and with no server`() = runBlocking {
        for ((rcode, check) in listOf<Pair<Int?, (DnsTest?) -> Boolean>>(
            0 to { it is DnsTest.Answered && it.server == "127.0.0.1" },
            2 to { it == DnsTest.Refused("127.0.0.1", 2) },
            null to { it == DnsTest.Silent("127.0.0.1") },
        )) responder(rcode).use { s ->
            val m = manager(s.localPort)
            val tn = imported(m)
            var testing = true
            // testDns must reset the testing flag once the test finishes.
            testDns({ testTunnelDns(m, tn) }, { testing = it })
            assertFalse(testing)
            assertTrue(check(m.dnsTests.value["shield"]), "rcode $rcode: ${m.dnsTests.value}")
        }
        val m = manager()
        // Without a DNS line there is no server to ask, and the result is NoServer.
        val tn = imported(m, conf.replace("DNS = 127.0.0.1, corp.lan", ""))
        testTunnelDns(m, tn)
        assertEquals(DnsTest.NoServer, m.dnsTests.value["shield"])
    }

    @Test
    fun `a parse error names its line`() = runBlocking {
        val e = assertFailsWith<WgConfig.ParseException> { manager().import("bad", "[Interface]\nAddress = 10.0.0.1/32\nMTU = big\n", false) }
        assertEquals(3, e.line)
        assertEquals(4, assertFailsWith<WgConfig.ParseException> { WgConfig.parse("[Interface]\n\n[Peer]\nno equals sign") }.line)
        assertEquals(1, assertFailsWith<WgConfig.ParseException> { WgConfig.parse("Address = 10.0.0.1/32") }.line)
    }

    @Test
    fun `a stored tunnel holds no plain text of its config`() = runBlocking {
        val m = manager()
        m.import("a", conf, true)
        m.import("b", conf, false)
        assertEquals(listOf(true, false), m.tunnels.value.map { it.protected })
        // Apart from master.key, the only stored files must be the two tunnel files.
        val stored = dir.walk().filter { it.isFile && it.name != "master.key" }.toList()
        assertEquals(setOf("a.tunnel", "b.tunnel"), stored.map { it.name }.toSet())
        for (f in stored) {
            val bytes = f.readBytes().decodeToString()
            // Neither the protected nor the unprotected file may contain the key name, the key
            // text, the address or the endpoint.
            for (plain in listOf("PrivateKey", "cHJpdmF0ZS1rZXk", "10.66.0", "vpn.example")) assertFalse(plain in bytes, plain)
        }
    }

    @Test
    fun `the master key is made once, owner-only, and kept across instances`() {
        // A second provider on the same folder opens what the first sealed, so the key is read
        // back rather than made again.
        val sealed = DesktopCipherProvider(dir, useKeyring = false).device().seal("secret".toByteArray())
        assertEquals("secret", DesktopCipherProvider(dir, useKeyring = false).auth(0).open(sealed).decodeToString())
        val keyFile = File(dir, "master.key")
        assertEquals("PLAIN1", keyFile.readBytes().copyOfRange(0, 6).decodeToString())
        // The file is the 6-byte PLAIN1 marker followed by a 32-byte key, 38 bytes in all.
        assertEquals(38, keyFile.length())
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(keyFile.toPath())))
    }

    @Test
    fun `unwrapWith reads each marker and refuses an unknown one`() {
        val p = DesktopCipherProvider(dir, useKeyring = false)
        val key = ByteArray(32) { it.toByte() }
        val b64 = java.util.Base64.getEncoder().encodeToString(key)
        // Passes the secret and keychain lookups as lambdas, so each marker can be tried with or
        // without a stored value.
        fun unwrap(blob: String, secret: String? = null, keychain: String? = null) =
            p.unwrapWith(blob.toByteArray(), { secret }, { keychain })
        assertContentEquals(key, p.unwrapWith("PLAIN1".toByteArray() + key, { null }, { null }))
        // SECRET1 and KEYCH1 take the key as Base64 from their lookup, the secret even with a
        // trailing newline. PLAIN1 instead carries the raw key right after the marker.
        assertContentEquals(key, unwrap("SECRET1", secret = "$b64\n"))
        assertContentEquals(key, unwrap("KEYCH1", keychain = b64))
        // A marker whose lookup gives null, an unknown marker and an empty blob all raise
        // GeneralSecurityException.
        assertFailsWith<GeneralSecurityException> { unwrap("SECRET1") }
        assertFailsWith<GeneralSecurityException> { unwrap("KEYCH1") }
        assertFailsWith<GeneralSecurityException> { unwrap("OTHER1xxxx") }
        assertFailsWith<GeneralSecurityException> { unwrap("") }
        // DPAPI exists on Windows alone; elsewhere its blob is never read as another form.
        if (!com.sun.jna.Platform.isWindows()) assertFails { unwrap("DPAPI1xxxx") }
    }
}
