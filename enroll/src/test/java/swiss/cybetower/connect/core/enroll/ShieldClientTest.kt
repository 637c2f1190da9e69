/*
 * Drives a ShieldClient against an in-process HTTP server that listens on a loopback port. Each
 * test sets a canned answer with reply(), calls the client, then checks two things: the parsed
 * result or the EnrollException kind, and the requests the server recorded in seen. The server,
 * client and seen are instance fields, so JUnit Jupiter's default per-method lifecycle builds a
 * fresh set for every test, and stop() closes the server after each one. The answer lambda is read
 * when each request arrives, so one reply() governs every request until the next reply() replaces
 * it.
 */
package swiss.cybetower.connect.core.enroll

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShieldClientTest {
    /** One request as the test server saw it. */
    class Seen(val method: String, val path: String, val headers: Map<String, String?>, val body: String)

    /**
     * Requests are kept in arrival order; tests use last() for the newest request and size to
     * count how many reached the server.
     */
    private val seen = mutableListOf<Seen>()
    /**
     * The default answer is 200 with an empty JSON object, used by any request made before a test
     * calls reply().
     */
    private var answer: (Seen) -> Triple<Int, String, Map<String, String>> = { Triple(200, "{}", emptyMap()) }
    /**
     * Port 0 lets the system pick a free port, which base reads back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex: HttpExchange ->
            val s = Seen(
                ex.requestMethod, ex.requestURI.path,
                ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull() },
                ex.requestBody.readBytes().decodeToString(),
            )
            // The request is recorded before the answer is built, so requests that get an error
            // status are counted too.
            seen += s
            val (status, body, headers) = answer(s)
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            // For this server, a length of -1 means no response body, so an empty reply such as
            // reply(401, "") sends headers only and the exchange is then closed directly.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The two bases have distinct /api/ and /auth/ prefixes, so the path list checked in the first
     * test shows which base each call uses.
     */
    private val client = ShieldClient(api = "$base/api/", authApi = "$base/auth/", timeoutMs = 5_000)
    private val token = "abcdefghijklmnop1234"
    /**
     * The config travels as a JSON string with an escaped newline; tests expect the client to hand
     * back the decoded text beginning with [Interface].
     */
    private val wgConf = """{"config":"[Interface]\nAddress = 10.0.0.2/32\n"}"""

    @AfterEach
    fun stop() = server.stop(0)

    private fun reply(status: Int, body: String, headers: Map<String, String> = emptyMap()) {
        answer = { Triple(status, body, headers) }
    }

    /**
     * Returns the kind of the EnrollException the block throws, and fails the test if it throws
     * nothing or another type.
     */
    private fun kindOf(block: () -> Unit) = assertFailsWith<EnrollException> { block() }.kind

    @Test
    fun `each call reaches its path and reads the answer`() {
        // The unknown extra field checks that the client tolerates keys it does not read.
        reply(200, """{"label":"Laptop of Ann","extra":1}""")
        assertEquals("Laptop of Ann", client.claimInfo(token).label)
        reply(201, wgConf)
        assertTrue(client.claim(token, Enrollment.ClaimRequest("PUB")).startsWith("[Interface]"))
        assertTrue(seen.last().body.contains("\"public_key\":\"PUB\""))
        reply(200, """{"access":"tok1","user":{"email":"a@b.c"}}""")
        // An answer with access and no MFA fields yields null, and the access token is then sent
        // as a Bearer header on peers().
        assertNull(client.login("a@b.c", "pw"))
        reply(200, """{"user":{"email":"a@b.c"}}""")
        client.mfaChallenge("mt", "123456", "totp")
        assertTrue(seen.last().body.contains("\"mfa_token\":\"mt\""))
        reply(200, """{"peers":[{"id":"p1","name":"Office","kind":"wireguard"}]}""")
        assertEquals(listOf("p1"), client.peers().map { it.id })
        assertEquals("Bearer tok1", seen.last().headers["authorization"])
        reply(200, wgConf)
        assertTrue(client.activate("p1", Enrollment.ActivateRequest("PUB")).contains("Address"))
        // claimInfo and claim hit the same path.
        assertEquals(
            listOf("/api/vpn-claim/$token/", "/api/vpn-claim/$token/", "/auth/login/", "/auth/mfa/challenge/",
                "/api/connect/peers/", "/api/connect/peers/p1/activate/"),
            seen.map { it.path },
        )
        client.logout()
        assertEquals(EnrollException.Kind.AUTH, kindOf { client.peers() })
    }

    @Test
    fun `claim asks for a code first and refuses a wrong one`() {
        // The same 401 answers both calls: without a code it is OTP_REQUIRED, with one it is AUTH,
        // so the kind depends on whether the client sent a code.
        reply(401, "")
        assertEquals(EnrollException.Kind.OTP_REQUIRED, kindOf { client.claim(token, Enrollment.ClaimRequest("PUB")) })
        assertEquals(EnrollException.Kind.AUTH, kindOf { client.claim(token, Enrollment.ClaimRequest("PUB", "000000")) })
        assertTrue(seen.last().body.contains("\"code\":\"000000\""))
    }

    @Test
    fun `a 400 naming the second factor is MFA_UNSUPPORTED and another is KEY_REFUSED`() {
        // Both answers are 400; only the detail text separates MFA_UNSUPPORTED from KEY_REFUSED.
        reply(400, """{"detail":"MFA method webauthn"}""")
        assertEquals(EnrollException.Kind.MFA_UNSUPPORTED, kindOf { client.claim(token, Enrollment.ClaimRequest("PUB")) })
        reply(400, """{"detail":"bad key"}""")
        assertEquals(EnrollException.Kind.KEY_REFUSED, kindOf { client.claim(token, Enrollment.ClaimRequest("PUB")) })
    }

    @Test
    fun `login returns the MFA step and refuses one without its token`() {
        reply(200, """{"requires_mfa":true,"mfa_token":"mt","available_methods":["webauthn","totp"]}""")
        val step = client.login("a@b.c", "pw")!!
        assertEquals("mt", step.mfaToken)
        assertEquals(listOf("webauthn", "totp"), step.availableMethods)
        // requires_mfa without an mfa_token cannot lead anywhere, so the client must report
        // BAD_RESPONSE.
        reply(200, """{"requires_mfa":true}""")
        assertEquals(EnrollException.Kind.BAD_RESPONSE, kindOf { client.login("a@b.c", "pw") })
    }

    @Test
    fun `peers keeps only the accesses this app speaks`() {
        // A login that returns an access token gives peers() its credentials.
        reply(200, """{"access":"t"}""")
        client.login("a@b.c", "pw")
        // The ipsec peer is dropped and activated_at is passed through unchanged.
        reply(200, """{"peers":[{"id":"a","name":"A","kind":"wireguard","activated_at":"2026-12-01"},
            {"id":"b","name":"B","kind":"ipsec"}]}""")
        val peers = client.peers()
        assertEquals(listOf("a"), peers.map { it.id })
        assertEquals("2026-12-01", peers[0].activatedAt)
    }

    @Test
    fun `a bad token or peer id throws before any request`() {
        assertFailsWith<IllegalArgumentException> { client.claimInfo("short") }
        assertFailsWith<IllegalArgumentException> { client.claim("../../admin/aaaaaaaaaa", Enrollment.ClaimRequest("P")) }
        assertFailsWith<IllegalArgumentException> { client.activate("../x", Enrollment.ActivateRequest("P")) }
        // An empty seen proves the client validates tokens and peer ids before opening any
        // connection.
        assertTrue(seen.isEmpty())
    }

    @Test
    fun `after logout an auth call fails without a request`() {
        reply(200, """{"user":{"id":1}}""", mapOf("Set-Cookie" to "sessionid=s1; Path=/"))
        client.login("a@b.c", "pw")
        client.logout()
        val e = assertFailsWith<EnrollException> { client.activate("p1", Enrollment.ActivateRequest("P")) }
        assertEquals(EnrollException.Kind.AUTH, e.kind)
        assertEquals("not signed in", e.message)
        // The single request is the login, so after logout activate fails without touching the
        // server.
        assertEquals(1, seen.size)
    }

    @Test
    fun `the session cookie and csrftoken go out with a change`() {
        // This login returns only a csrftoken cookie and no access token, so the change must carry
        // the cookie and echo its value in X-CSRFToken, with no Authorization header.
        reply(200, """{"user":{"id":1}}""", mapOf("Set-Cookie" to "csrftoken=c5; Path=/"))
        client.login("a@b.c", "pw")
        reply(200, wgConf)
        client.activate("p1", Enrollment.ActivateRequest("P"))
        assertEquals("c5", seen.last().headers["x-csrftoken"])
        assertTrue(seen.last().headers["cookie"]!!.contains("csrftoken=c5"))
        assertNull(seen.last().headers["authorization"])
    }

    @Test
    fun `an answer over 64 KiB is BAD_RESPONSE`() {
        // The label alone is 65536 characters, and the JSON wrapper adds 12 more, so the body is
        // 65548 bytes, just over 64 KiB.
        reply(200, """{"label":"${"x".repeat(64 * 1024)}"}""")
        assertEquals(EnrollException.Kind.BAD_RESPONSE, kindOf { client.claimInfo(token) })
    }
}
