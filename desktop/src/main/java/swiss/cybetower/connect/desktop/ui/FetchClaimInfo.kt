/*
 * Forwards the token to client.claimInfo and returns its result unchanged.
 */
package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.ShieldClient

suspend fun fetchClaimInfo(client: ShieldClient, token: String) = client.claimInfo(token)
