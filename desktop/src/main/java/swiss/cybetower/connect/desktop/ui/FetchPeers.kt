/*
 * Suspends on client.peers and returns its result unchanged.
 */
package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.core.enroll.ShieldClient

suspend fun fetchPeers(client: ShieldClient) = client.peers()
