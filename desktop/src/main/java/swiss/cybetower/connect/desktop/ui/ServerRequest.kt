package swiss.cybetower.connect.desktop.ui

/**
 * Sends [pub] to the server through the caller's [request] and returns the reply.
 */
suspend fun serverRequest(
    request: (String) -> String,
    pub: String,
): String = request(pub)
