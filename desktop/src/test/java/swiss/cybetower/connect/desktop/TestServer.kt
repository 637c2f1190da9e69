package swiss.cybetower.connect.desktop

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * An HTTP server on 127.0.0.1 for tests: [answer] maps each request path and body to a status and
 * body; every answer sets the session cookie.
 */
class TestServer(var answer: (path: String, body: String) -> Pair<Int, String>) : AutoCloseable {
    val paths = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            paths += ex.requestURI.path
            val (status, body) = answer(ex.requestURI.path, ex.requestBody.readBytes().decodeToString())
            ex.responseHeaders.add("Set-Cookie", "sessionid=s1; Path=/")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
