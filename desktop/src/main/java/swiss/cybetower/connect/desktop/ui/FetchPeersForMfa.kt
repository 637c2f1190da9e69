/*
 * Makes the same client.peers call as fetchPeers and returns its result.
 */
package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.ShieldClient

suspend fun fetchPeersForMfa(client: ShieldClient) = client.peers()
