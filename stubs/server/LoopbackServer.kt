/* Base of the stand-in servers: an HTTP server on this machine's loopback, on a free port. */
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

abstract class LoopbackServer<S : LoopbackServer<S>> {
    protected val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    @Suppress("UNCHECKED_CAST")
    fun start(): S = apply { server.start() } as S

    fun stop() = server.stop(0)
}
