/*
 * Runs an in-process HTTP server on a free loopback port. It records each request and answers it
 * from a path-keyed route table, returning 404 with "{}" for unknown paths. Tests add routes with
 * on() or through routes directly, point the app at url, and inspect seen() afterwards.
 */
package ua.quanoren

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** A local HTTP server standing for the alerts server in tests: path -> (status, body). */
class TestServer : AutoCloseable {
    data class Request(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    val routes = HashMap<String, (Request) -> Pair<Int, String>>()
    /**
     * Port 0 lets the OS pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val req = Request(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery,
                ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            requests += req
            val (code, body) = routes[req.path]?.invoke(req) ?: (404 to "{}")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that the response has no body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun on(path: String, body: String, code: Int = 200) { routes[path] = { code to body } }

    fun seen(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)

    companion object {
        /** The app, its start-up jobs finished (they ran against the default address), pointed at [server]. */
        fun app(server: TestServer? = null): App {
            val app = RuntimeEnvironment.getApplication() as App
            // Waits for the appScope child jobs started so far, before the URL is switched, so
            // none of them reach the test server.
            runBlocking { app.appScope.coroutineContext.job.children.toList().joinAll() }
            if (server != null) app.prefs.serverUrl = server.url
            return app
        }
    }
}
