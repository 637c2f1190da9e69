/*
 * Reads the email and password states once, at call time, and passes those values to client.login,
 * returning its result.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import swiss.cybetower.connect.core.enroll.ShieldClient

suspend fun fetchLogin(
    client: ShieldClient,
    emailState: MutableState<String>,
    passwordState: MutableState<String>
) = client.login(emailState.value, passwordState.value)
