package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.Enrollment
import swiss.cybetower.connect.core.enroll.ShieldClient

/**
 * Enrol the machine with an approval **code** via [ShieldClient], then list the org's peers on
 * success. An [EnrollException] is turned into the error message; busy is cleared in every case.
 */
suspend fun enrollFlow(
    client: ShieldClient,
    pending: Enrollment.LoginResponse,
    codeState: MutableState<String>,
    methodState: MutableState<String>,
    setCode: (String) -> Unit,
    setPending: (Enrollment.LoginResponse?) -> Unit,
    setPeers: (List<Enrollment.Peer>) -> Unit,
    setError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // Present the code to the server off the UI thread.
        withContext(Dispatchers.IO) {
            sendMfaChallenge(client, pending, codeState, methodState)
        }
        // Success: clear the code and the pending login, then load the peers.
        setCode("")
        // If fetchPeersForMfa then throws an EnrollException, the error shows even though the code and
        // pending login are already cleared.
        setPending(null)
        val peers = withContext(Dispatchers.IO) { fetchPeersForMfa(client) }
        setPeers(peers)
    } catch (e: EnrollException) {
        // Only EnrollException becomes a message. Any other exception, cancellation included, goes
        // to the caller, and finally still clears busy.
        setError(explain(e))
    } finally {
        setBusy(false)
    }
}
