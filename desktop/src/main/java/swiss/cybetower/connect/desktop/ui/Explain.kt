/*
 * Turns each kind of platform failure into localized text through Strings.t, with one message key
 * per kind.
 */
package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.EnrollException.Kind
import swiss.cybetower.connect.desktop.Strings

/** The text that tells the user why the platform refused or could not be reached. */
fun explain(e: EnrollException): String = when (e.kind) {
    Kind.AUTH -> Strings.t("shield_err_auth")
    Kind.OTP_REQUIRED -> Strings.t("shield_otp_required")
    Kind.MFA_UNSUPPORTED -> Strings.t("shield_err_mfa_unsupported")
    Kind.TOKEN_USED -> Strings.t("shield_err_token_used")
    Kind.TOKEN_INVALID -> Strings.t("shield_err_token_invalid")
    Kind.KEY_REFUSED -> Strings.t("shield_err_key")
    Kind.PEER_NOT_FOUND -> Strings.t("shield_err_peer_not_found")
    Kind.PEER_REFUSED -> Strings.t("shield_err_peer_refused")
    Kind.NETWORK -> Strings.t("shield_err_network")
    // Only a server failure carries its message into the text, and a null message becomes an empty
    // argument. Every other kind ignores the message.
    Kind.SERVER -> Strings.t("shield_err_server", e.message.orEmpty())
    Kind.BAD_RESPONSE -> Strings.t("shield_err_response")
}
