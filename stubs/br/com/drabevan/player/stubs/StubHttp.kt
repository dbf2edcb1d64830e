// Stand-in plumbing shared by the stand-in servers of this folder (BackendStub, ProviderStub): a JDK
// HttpServer on 127.0.0.1 and a command that starts both.
package br.com.drabevan.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A request as the handlers see it. */
class StubRequest(val method: String, val path: String, val query: Map<String, String>, val body: String, val bearer: String?)

/** A response: status, body and content type. */
class StubResponse(val status: Int, val body: String, val type: String = "application/json")

abstract class StubServer(port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val address: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { exchange -> respond(exchange) }
    }

    fun start() = apply { server.start() }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    protected abstract fun handle(request: StubRequest): StubResponse

    private fun respond(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val request = StubRequest(
            exchange.requestMethod, exchange.requestURI.path, query,
            exchange.requestBody.bufferedReader().use { it.readText() },
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
        )
        val response = runCatching { handle(request) }
            .getOrElse { StubResponse(400, """{"error":"invalid_input"}""") }
        val bytes = response.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "${response.type}; charset=utf-8")
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** The folder of the stand-ins' data files: the system property "lumi.stubs", else ./stubs. */
internal fun stubFile(name: String) = File(System.getProperty("lumi.stubs", "stubs"), name)

/**
 * Starts the account backend and the IPTV provider; ports from the arguments (0 picks free ones).
 * The app reaches them through -Dlumi.backend=<backend address> and playlist URLs on 127.0.0.1.
 */
fun main(args: Array<String>) {
    val backend = BackendStub(args.getOrNull(0)?.toInt() ?: 8080).start()
    val provider = ProviderStub(args.getOrNull(1)?.toInt() ?: 8081).start()
    println("backend:  ${backend.address}")
    println("provider: ${provider.address}/get.php?username=demo&password=demo123&type=m3u_plus")
    Thread.currentThread().join()
}
