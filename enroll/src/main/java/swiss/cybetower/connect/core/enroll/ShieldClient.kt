/*
 * Wraps the platform's enrollment and account HTTP endpoints. Each public method checks its path
 * inputs, serializes the request with Enrollment.json and sends it through call, then maps the
 * HTTP status to a decoded result or an EnrollException of a specific kind. Two pieces of state
 * are shared across calls: the bearer token stored by login and a cookie jar that call fills from
 * every response. The claim path (claimInfo then claim) needs neither. peers and activate need a
 * prior login or mfaChallenge, and logout clears both the token and the cookies.
 */
package swiss.cybetower.connect.core.enroll

import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Speaks the platform enrollment contract: `GET vpn-claim/{token}/` reveals the device
 * label, then `POST vpn-claim/{token}/` with the phone's public key returns the
 * config. Signed-in accounts can also list their accesses and activate one.
 */
class ShieldClient(
    private val api: String = "https://api.platform.example/api/v1/bastion/",
    private val authApi: String = "https://api.platform.example/api/auth/",
    private val timeoutMs: Int = 15_000,
) {
    /**
     * Bearer token, set only by a successful non-MFA login. It stays null when the server signs in
     * through cookies alone.
     */
    private var access: String? = null
    /**
     * A null store means an in-memory jar. ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain
     * matches the server that sent them.
     */
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)

    /** Reveal the device label before confirming. No key involved. */
    fun claimInfo(token: String): Enrollment.ClaimInfo {
        // The token goes into the URL path, so it must be 16 to 128 letters, digits, underscores
        // or hyphens. A bad token throws IllegalArgumentException, not EnrollException.
        requireToken(token)
        val (status, body) = call("GET", api + "vpn-claim/$token/", null, auth = false)
        return when (status) {
            // A 200 whose body does not decode as ClaimInfo becomes BAD_RESPONSE.
            200 -> runCatching { Enrollment.json.decodeFromString<Enrollment.ClaimInfo>(body) }
                .getOrElse { throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "unreadable answer") }
            404 -> throw EnrollException(EnrollException.Kind.TOKEN_INVALID, "invalid or expired link")
            410 -> throw EnrollException(EnrollException.Kind.TOKEN_USED, "link already used")
            // Rate limiting has no kind of its own, so it is reported as SERVER with a wait
            // message.
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $status")
        }
    }

    /**
     * Send the phone's public key; return the config the platform built.
     * [Enrollment.ClaimRequest.code] stays null until the server answers 401 or 403,
     * then carries the code.
     */
    fun claim(token: String, req: Enrollment.ClaimRequest): String {
        // Same token check as claimInfo, applied before any network use.
        requireToken(token)
        val url = api + "vpn-claim/$token/"
        val (status, body) =
            call("POST", url, Enrollment.json.encodeToString(Enrollment.ClaimRequest.serializer(), req), auth = false)
        when (status) {
            200, 201 -> return config(body)
            401, 403 -> throw when {
                // The kind depends on whether a code was sent. A first attempt without a code gets
                // OTP_REQUIRED, telling the caller to retry with one. A 401 after a code was
                // supplied means the code itself was refused.
                req.code == null -> EnrollException(EnrollException.Kind.OTP_REQUIRED, "code required")
                else -> EnrollException(EnrollException.Kind.AUTH, "code refused")
            }
            // A 400 naming MFA or the method is a refused second factor; any other 400 is a refused key.
            400 -> throw when {
                // The match is a case-insensitive substring search over the raw body. A body of
                // {"detail":"unsupported method"} gives MFA_UNSUPPORTED, while {"key":"invalid"}
                // gives KEY_REFUSED.
                body.contains("MFA", ignoreCase = true) ||
                    body.contains("method", ignoreCase = true) ->
                    EnrollException(
                        EnrollException.Kind.MFA_UNSUPPORTED,
                        "second factor not accepted",
                    )
                else -> EnrollException(EnrollException.Kind.KEY_REFUSED, "key refused (HTTP 400)")
            }
            // A conflict on claim is treated like a 400 key refusal.
            409 -> throw EnrollException(EnrollException.Kind.KEY_REFUSED, "key refused (HTTP 409)")
            404 -> throw EnrollException(EnrollException.Kind.TOKEN_INVALID, "invalid or expired link")
            410 -> throw EnrollException(EnrollException.Kind.TOKEN_USED, "link already used")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $status")
        }
    }

    /** Sign in with email and password. Returns null once signed in, or the MFA step to answer. */
    fun login(email: String, password: String): Enrollment.LoginResponse? {
        val url = authApi + "login/"
        val (status, body) =
            call("POST", url, Enrollment.json.encodeToString(Enrollment.LoginRequest.serializer(), Enrollment.LoginRequest(email, password)), auth = false)
        return when (status) {
            200 -> {
                val r =
                    runCatching { Enrollment.json.decodeFromString<Enrollment.LoginResponse>(body) }
                        .getOrElse { throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "login: unreadable answer") }
                when {
                    // Server tells us to ask for the second factor.
                    r.requiresMfa -> r.takeIf { it.mfaToken != null }
                        ?: throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "login: no mfa token")
                    // With requiresMfa set, the response is returned only if it carries an
                    // mfaToken, otherwise BAD_RESPONSE. Without MFA, either access or user counts
                    // as signed in. access is stored even when null, which leaves later calls
                    // relying on the session cookies.
                    r.access != null || r.user != null -> null.also { access = r.access }
                    else -> throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "login: not signed in")
                }
            }
            // A 400 from login is grouped with 401 and 403 as refused credentials.
            400, 401, 403 -> throw EnrollException(EnrollException.Kind.AUTH, "login refused")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $status")
        }
    }

    /** Verify the second factor chosen at login. */
    fun mfaChallenge(mfaToken: String, code: String, method: String) {
        val url = authApi + "mfa/challenge/"
        val (status, body) =
            call("POST", url, Enrollment.json.encodeToString(Enrollment.MfaChallenge.serializer(), Enrollment.MfaChallenge(mfaToken, code, method)), auth = false)
        when (status) {
            // Success requires a 200 whose body decodes with a non-null user; anything else is
            // BAD_RESPONSE. No token is stored here, so later authenticated calls depend on
            // cookies this response set.
            200 -> runCatching { Enrollment.json.decodeFromString<Enrollment.LoginResponse>(body).user }
                .getOrNull() ?: throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "mfa: unreadable answer")
            400, 401, 403 -> throw EnrollException(EnrollException.Kind.AUTH, "code refused")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $status")
        }
    }

    /** Read the access list, keeping the peers this app can use. */
    fun peers(): List<Enrollment.Peer> {
        // auth defaults to true, so call fails with AUTH before sending if there is neither a
        // token nor a cookie.
        val (status, body) = call("GET", api + "connect/peers/", null)
        when (status) {
            200 -> {
                val list =
                    runCatching { Enrollment.json.decodeFromString<Enrollment.PeerList>(body).peers }
                        .getOrElse { throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "peers: unreadable answer") }
                // The decoded list is passed through Enrollment.forThisApp before it is returned.
                return Enrollment.forThisApp(list)
            }
            401, 403 -> throw EnrollException(EnrollException.Kind.AUTH, "session expired")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $status")
        }
    }

    /** Activate one access with the phone's public key. Returns the config. */
    fun activate(peerId: String, req: Enrollment.ActivateRequest): String {
        // The id is placed in the URL path, so it is limited to 1 to 64 letters, digits or
        // hyphens. Otherwise it throws IllegalArgumentException.
        require(peerId.matches(Regex("[A-Za-z0-9-]{1,64}"))) { "bad peer id" }
        val url = api + "connect/peers/$peerId/activate/"
        val (status, body) =
            call("POST", url, Enrollment.json.encodeToString(Enrollment.ActivateRequest.serializer(), req))
        return when (status) {
            200, 201 -> config(body)
            400 -> throw EnrollException(EnrollException.Kind.KEY_REFUSED, "key refused (HTTP 400)")
            // On this authenticated endpoint a 401 or 403 means the session is gone, not a wrong
            // code.
            401, 403 -> throw EnrollException(EnrollException.Kind.AUTH, "session expired")
            404 -> throw EnrollException(EnrollException.Kind.PEER_NOT_FOUND, "access not found")
            409 -> throw EnrollException(EnrollException.Kind.PEER_REFUSED, "access refused (HTTP 409)")
            429 -> throw EnrollException(EnrollException.Kind.SERVER, "too many attempts, wait a few minutes")
            else -> throw EnrollException(EnrollException.Kind.SERVER, "HTTP $status")
        }
    }

    /**
     * After this, any authenticated call throws AUTH "not signed in" before a request is sent.
     */
    fun logout() {
        access = null
        cookies.cookieStore.removeAll()
    }

    /**
     * Shared by claim and activate. It takes the config field of ConfigResponse, and a decode
     * failure becomes BAD_RESPONSE.
     */
    private fun config(body: String): String =
        runCatching { Enrollment.json.decodeFromString<Enrollment.ConfigResponse>(body).config }
            .getOrElse { throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "unreadable answer") }

    private fun requireToken(token: String) {
        require(token.matches(Regex("[A-Za-z0-9_-]{16,128}"))) { "bad token" }
    }

    /**
     * Returns the status and UTF-8 body for any status code and leaves the mapping to callers.
     * Every IOException becomes NETWORK. EnrollException is not an IOException, so the AUTH and
     * size errors pass through the catch unchanged.
     */
    private fun call(method: String, url: String, body: String?, auth: Boolean = true): Pair<Int, String> {
        val c =
            try {
                URL(url).openConnection() as HttpURLConnection
            } catch (e: IOException) {
                throw EnrollException(EnrollException.Kind.NETWORK, "network")
            }
        try {
            c.requestMethod = method
            c.instanceFollowRedirects = false // surface 30x, never follow redirects
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.setRequestProperty("Accept", "application/json")
            val uri = URI(url)
            // Cookies the manager holds for this URI, possibly empty, are sent joined with "; ".
            val jar = cookies.get(uri, emptyMap<String, List<String>>())["Cookie"].orEmpty()
            if (jar.isNotEmpty()) c.setRequestProperty("Cookie", jar.joinToString("; "))
            // Unauthenticated calls still send cookies but never the bearer, CSRF or Referer
            // headers.
            if (auth) {
                when (val a = access) {
                    // The Bearer token has priority, the cookie only serves as a fallback.
                    // Without either there is nothing to call with.
                    null -> if (jar.isEmpty()) throw EnrollException(EnrollException.Kind.AUTH, "not signed in")
                    else -> c.setRequestProperty("Authorization", "Bearer $a")
                }
                if (method != "GET") {
                    cookies.cookieStore.get(uri).find { it.name == "csrftoken" }
                        ?.let { c.setRequestProperty("X-CSRFToken", it.value) }
                    c.setRequestProperty("Referer", "${uri.scheme}://${uri.authority}/")
                }
            }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes as UTF-8, matching the JSON content type.
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            // Stores any Set-Cookie headers from this response. The null key holds the status line
            // and is filtered out.
            cookies.put(uri, c.headerFields.filterKeys { it != null })
            // errorStream can be null for an error without a body, which the next line handles as
            // an empty answer.
            val stream = if (status < 400) c.inputStream else c.errorStream
            // Reads at most 65537 bytes, one past the 64 KiB limit. A 70000-byte body therefore
            // yields 65537 bytes and is rejected, while exactly 65536 bytes is accepted.
            val bytes = stream.use { it?.readNBytes(65537) ?: ByteArray(0) }
            if (bytes.size > 64 * 1024) throw EnrollException(EnrollException.Kind.BAD_RESPONSE, "answer too large")
            return status to bytes.toString(Charsets.UTF_8)
        } catch (e: IOException) {
            throw EnrollException(EnrollException.Kind.NETWORK, "network")
        } finally {
            // Runs on success and on every exception, releasing the connection.
            c.disconnect()
        }
    }
}
