package swiss.cybetower.connect.core.enroll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** The wire shapes of the platform enrollment contract; field names are snake_case on the wire. */
object Enrollment {
    /** Unknown keys in answers are ignored, so the platform can add fields. */
    val json = Json { ignoreUnknownKeys = true }

    /** Second factors this app can answer, in order of preference. */
    val MFA_METHODS = listOf("totp", "recovery")

    /** The only kind of access this app speaks. */
    fun forThisApp(list: List<Peer>): List<Peer> = list.filter { it.kind == "wireguard" }

    @Serializable
    data class ClaimInfo(val label: String)

    @Serializable
    data class ClaimRequest(@SerialName("public_key") val publicKey: String, val code: String? = null)

    @Serializable
    data class LoginRequest(val email: String, val password: String)

    @Serializable
    data class LoginResponse(
        @SerialName("requires_mfa") val requiresMfa: Boolean = false,
        @SerialName("mfa_token") val mfaToken: String? = null,
        @SerialName("available_methods") val availableMethods: List<String> = emptyList(),
        val access: String? = null,
        val user: JsonElement? = null,
    )

    @Serializable
    data class MfaChallenge(@SerialName("mfa_token") val mfaToken: String, val code: String, val method: String)

    @Serializable
    data class PeerList(val peers: List<Peer>)

    @Serializable
    data class Peer(
        val id: String,
        val name: String,
        @SerialName("activated_at") val activatedAt: String? = null,
        @SerialName("activated_on") val activatedOn: String? = null,
        val kind: String,
    )

    @Serializable
    data class ActivateRequest(@SerialName("public_key") val publicKey: String)

    @Serializable
    data class ConfigResponse(val config: String)
}
