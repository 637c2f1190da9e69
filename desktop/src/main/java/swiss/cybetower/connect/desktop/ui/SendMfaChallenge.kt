/*
 * Sends the pending login's MFA token, the entered code and the chosen method to
 * client.mfaChallenge, and discards any result.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

suspend fun sendMfaChallenge(
    client: ShieldClient,
    login: Enrollment.LoginResponse,
    codeState: MutableState<String>,
    methodState: MutableState<String>
) {
    // A null mfaToken throws NullPointerException before any request is made.
    client.mfaChallenge(login.mfaToken!!, codeState.value, methodState.value)
}
