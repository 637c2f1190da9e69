/*
 * Logs in and writes the outcome into Compose state. A non-null response marks a pending second
 * factor. A null response means the peers are loaded next.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

suspend fun submitLogin(
    client: ShieldClient,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    peersState: MutableState<List<Enrollment.Peer>>,
    pendingState: MutableState<Enrollment.LoginResponse?>,
    methodState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        // Runs on the IO dispatcher, then resumes in the caller's context before any state is
        // written.
        val next = withContext(Dispatchers.IO) { fetchLogin(client, emailState, passwordState) }
        // Runs only after login returns, so a thrown error leaves the password in place.
        passwordState.value = ""
        if (next != null) {
            pendingState.value = next
            // Preselect the first offered method that the client supports
            methodState.value = next.availableMethods.firstOrNull { it in Enrollment.MFA_METHODS } ?: ""
        } else {
            // A null response counts as a finished login, so peers are fetched straight away.
            val peers = withContext(Dispatchers.IO) { fetchPeers(client) }
            peersState.value = peers
        }
    } catch (e: EnrollException) {
        // Only EnrollException becomes a message; other exceptions propagate.
        errorState.value = explain(e)
    } finally {
        // Runs on every exit path, including uncaught exceptions.
        busyState.value = false
    }
}
