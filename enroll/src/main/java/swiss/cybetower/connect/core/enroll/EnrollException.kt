package swiss.cybetower.connect.core.enroll

/**
 * The enrollment refused or could not be reached, tagged by [kind] so the app can explain
 * it: a bad/expired/used link, a wrong code, or that the phone's key was rejected.
 * Everything else is a network or server failure.
 */
class EnrollException(val kind: Kind, message: String) : Exception(message) {
    /**
     * Kinds come from the HTTP status, and one status can mean different kinds by call: 404 is
     * TOKEN_INVALID on a claim but PEER_NOT_FOUND on activation, and 409 is KEY_REFUSED versus
     * PEER_REFUSED.
     */
    enum class Kind {
        /** Sign-in or code refused, session expired, or not signed in. */
        AUTH,

        /** A code is required. */
        OTP_REQUIRED,

        /** The second factor was not accepted. */
        MFA_UNSUPPORTED,

        /** Link already used. */
        TOKEN_USED,

        /** Link invalid or expired (HTTP 404). */
        TOKEN_INVALID,

        /** The server refused the phone's public key (HTTP 400 or 409). */
        KEY_REFUSED,

        /** Activation refused (HTTP 404): access not found. */
        PEER_NOT_FOUND,

        /** Activation refused (HTTP 409). */
        PEER_REFUSED,

        /** Could not reach the platform. */
        NETWORK,

        /** The platform answered an unexpected error. */
        SERVER,

        /** The platform answered something we could not read. */
        BAD_RESPONSE,
    }
}
