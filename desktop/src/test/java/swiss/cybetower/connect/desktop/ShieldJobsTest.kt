/*
 * Drives the sign-in, second-factor and activation handlers against a TestServer that answers as
 * the platform, and checks the Compose states the handlers write. All tests share the server
 * routes, a ShieldClient aimed at it, and the states handed to submitLogin and enrollFlow. The
 * second-factor tests first sign in as bob, so enrollFlow always starts from a pending step. The
 * activation test swaps the server's answer to record the claimed public key, then proves the
 * brought-up config holds the matching private key.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient
import swiss.cybetower.connect.desktop.ui.DesktopSettings
import swiss.cybetower.connect.desktop.ui.DeviceKey
import swiss.cybetower.connect.desktop.ui.enrollFlow
import swiss.cybetower.connect.desktop.ui.explain
import swiss.cybetower.connect.desktop.ui.submitLogin
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The SHIELD activation jobs through the app's handlers, against a platform the test serves. */
class ShieldJobsTest {
    /**
     * One wireguard and one ipsec access, so a result holding only p1 shows the other kind was
     * left out.
     */
    private val peersJson = """{"peers":[{"id":"p1","name":"Office","kind":"wireguard"},{"id":"p2","name":"Old","kind":"ipsec"}]}"""
    /**
     * A body containing "wrong" is refused with 401. A body containing "bob" gets a second-factor
     * step offering webauthn, recovery and totp, and any other body gets a token. The challenge
     * accepts only the code 123456, and any other path answers 404.
     */
    private val server = TestServer { path, body ->
        when (path) {
            "/auth/login/" -> when {
                "wrong" in body -> 401 to "{}"
                "bob" in body -> 200 to """{"requires_mfa":true,"mfa_token":"mt","available_methods":["webauthn","recovery","totp"]}"""
                else -> 200 to """{"access":"tok","user":{"id":1}}"""
            }
            "/auth/mfa/challenge/" -> if ("\"123456\"" in body) 200 to """{"user":{"id":2}}""" else 400 to "{}"
            "/api/connect/peers/" -> 200 to peersJson
            else -> 404 to "{}"
        }
    }
    /**
     * The API base and the auth base both point at the same test server.
     */
    private val client = ShieldClient(api = "${server.url}/api/", authApi = "${server.url}/auth/", timeoutMs = 5_000)
    private val email = mutableStateOf("ann@example.com")
    private val password = mutableStateOf("secret")
    private val peers = mutableStateOf<List<Enrollment.Peer>>(emptyList())
    private val pending = mutableStateOf<Enrollment.LoginResponse?>(null)
    private val method = mutableStateOf("")
    private val error = mutableStateOf<String?>(null)
    /**
     * busy starts true so each test can see the handler clear it.
     */
    private val busy = mutableStateOf(true)

    @AfterEach
    fun stop() = server.close()

    /**
     * Runs submitLogin to completion over the shared states.
     */
    private fun login() = runBlocking { submitLogin(client, email, password, peers, pending, method, error, busy) }

    @Test
    fun `sign-in without a second factor lists the accesses and clears the password`() {
        login()
        assertEquals(listOf("p1"), peers.value.map { it.id })
        assertEquals("", password.value)
        assertNull(pending.value)
        assertEquals(false, busy.value)
    }

    @Test
    fun `sign-in with a second factor keeps the step and preselects a method the app speaks`() {
        email.value = "bob@example.com"
        login()
        assertEquals("mt", pending.value?.mfaToken)
        // The server offers webauthn, recovery, totp in that order. The expected method is
        // recovery, the first of those found in MFA_METHODS, not the app's own first choice, totp.
        assertEquals("recovery", method.value)
        assertTrue(peers.value.isEmpty())
    }

    @Test
    fun `a refused sign-in shows why and keeps the password`() {
        password.value = "wrong"
        login()
        assertEquals(Strings.t("shield_err_auth"), error.value)
        assertEquals("wrong", password.value)
        assertEquals(false, busy.value)
    }

    /**
     * Reaches the second-factor step as bob, then answers it with code by totp. The callbacks
     * write into the shared states, and the returned code state shows whether enrollFlow cleared
     * the field.
     */
    private fun answer(code: String) = runBlocking {
        email.value = "bob@example.com"
        login()
        val codeState = mutableStateOf(code)
        method.value = "totp"
        busy.value = true
        enrollFlow(client, pending.value!!, codeState, method, { codeState.value = it }, { pending.value = it }, { peers.value = it }, { error.value = it }, { busy.value = it })
        codeState.value
    }

    @Test
    fun `an accepted code clears the step and lists the accesses`() {
        assertEquals("", answer("123456"))
        assertNull(pending.value)
        assertEquals(listOf("p1"), peers.value.map { it.id })
        assertEquals(false, busy.value)
        // The peers list being the last request shows the list is fetched after the challenge
        // succeeds.
        assertTrue(server.paths.last() == "/api/connect/peers/")
    }

    @Test
    fun `a refused code shows why and keeps the step`() {
        // The challenge's 400 gives the same auth text as a refused password, and the typed code
        // stays in place.
        assertEquals("000000", answer("000000"))
        assertEquals(Strings.t("shield_err_auth"), error.value)
        assertEquals("mt", pending.value?.mfaToken)
        assertEquals(false, busy.value)
    }

    @Test
    fun `explain gives each kind its text`() {
        // SERVER is left out here because its text takes the message. Every other kind gets the
        // message x and must still give its plain text.
        val keys = mapOf(
            EnrollException.Kind.AUTH to "shield_err_auth", EnrollException.Kind.OTP_REQUIRED to "shield_otp_required",
            EnrollException.Kind.MFA_UNSUPPORTED to "shield_err_mfa_unsupported", EnrollException.Kind.TOKEN_USED to "shield_err_token_used",
            EnrollException.Kind.TOKEN_INVALID to "shield_err_token_invalid", EnrollException.Kind.KEY_REFUSED to "shield_err_key",
            EnrollException.Kind.PEER_NOT_FOUND to "shield_err_peer_not_found", EnrollException.Kind.PEER_REFUSED to "shield_err_peer_refused",
            EnrollException.Kind.NETWORK to "shield_err_network", EnrollException.Kind.BAD_RESPONSE to "shield_err_response",
        )
        for ((kind, key) in keys) assertEquals(Strings.t(key), explain(EnrollException(kind, "x")))
        assertEquals(Strings.t("shield_err_server", "HTTP 502"), explain(EnrollException(EnrollException.Kind.SERVER, "HTTP 502")))
    }

    @Test
    fun `activation sends only the public key and brings up the config completed with its private half`(@TempDir dir: File) = runBlocking {
        var sent = ""
        // From here on every request answers 201 with a config that has no PrivateKey, and records
        // the public key sent in the claim.
        server.answer = { _, body ->
            sent = Enrollment.json.decodeFromString<Enrollment.ClaimRequest>(body).publicKey
            201 to """{"config":"[Interface]\nAddress = 10.66.0.2/32\n\n[Peer]\nPublicKey = U0VSVkVS\nAllowedIPs = 0.0.0.0/0\n"}"""
        }
        // Clears the WG_STUB_STATE folder so no tunnel counts as up from another test.
        File(System.getenv("WG_STUB_STATE")).deleteRecursively()
        // Everything the manager writes stays in the temp folder, with the keyring turned off.
        val manager = DesktopTunnelManager(File(dir, "tunnels"), DesktopCipherProvider(dir, useKeyring = false), TunnelBackend(File(dir, "run")))
        val name = activateHere(manager, mutableStateOf(DesktopSettings()), DeviceKey.generate()) { pub ->
            client.claim("abcdefghijklmnop1234", Enrollment.ClaimRequest(pub))
        }
        // The only tunnel is named shield, is up, and is unprotected, as the default settings ask.
        assertEquals(TunnelItem("shield", up = true, protected = false), manager.tunnels.value.single())
        val private = Regex("PrivateKey = (\\S+)").find(File(dir, "run/$name.conf").readText())!!.groupValues[1]
        // The public half derived from the running config's private key must equal the key that
        // was sent.
        assertEquals(sent, publicOf(private))
    }

    /** X25519(private, 9): the public half of a WireGuard private key. */
    private fun publicOf(private: String): String {
        val kf = KeyFactory.getInstance("X25519")
        val ka = KeyAgreement.getInstance("X25519")
        ka.init(kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, Base64.getDecoder().decode(private))))
        // X25519 of a private key with the base point u = 9 is its public key, so the secret
        // computed here is that public key.
        ka.doPhase(kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true)
        return Base64.getEncoder().encodeToString(ka.generateSecret())
    }
}
