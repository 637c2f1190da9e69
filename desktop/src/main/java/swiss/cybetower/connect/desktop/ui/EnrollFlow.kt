package swiss.cybetower.connect.desktop.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.enroll.EnrollException
import swiss.cybetower.connect.core.enroll.ShieldClient

/**
 * Enrol the machine with an approval **code** via [ShieldClient], then list the org's peers on
 * success. An [EnrollException] is turned into the error message; busy is cleared in every case.
 */
suspend fun enrollFlow(
    client: ShieldClient,
    p: swiss.cybetower.connect.core.enroll.Enrollment.LoginResponse,
    codeDelegate: androidx.compose.runtime.MutableState<String>,
    methodDelegate: androidx.compose.runtime.MutableState<String>,
    setCode: (String) -> Unit,
    setPending: (swiss.cybetower.connect.core.enroll.Enrollment.LoginResponse?) -> Unit,
    setPeers: (List<swiss.cybetower.connect.core.enroll.Enrollment.Peer>) -> Unit,
    setError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // Present the code to the server off the UI thread.
        withContext(Dispatchers.IO) {
            sendMfaChallenge(client, p, codeDelegate, methodDelegate)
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
