// Stand-in plumbing shared by the stand-in servers in stubs/ (GoogleApisStub, OtaFeedStub): a JDK
// HttpServer on a free localhost port, JSON in and out through Moshi, API-style errors, and the
// data files under stubs/. Not part of the app.
package com.example.stubs

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** The stand-ins' data files are read from stubs/ in the project folder (the tests' working folder). */
internal val stubsDir = File("stubs")

internal val json: JsonAdapter<Any> = Moshi.Builder().build().adapter(Any::class.java)

@Suppress("UNCHECKED_CAST")
internal fun readJsonFile(file: File): Map<String, Any?> = json.fromJson(file.readText()) as Map<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()
internal fun Any?.list(): List<Any?> = this as? List<Any?> ?: emptyList()

/** An answer other than 200: the subclass turns it into the host's error JSON. */
internal class HttpError(val code: Int, message: String, val status: String = "") : Exception(message)

internal class Request(val method: String, val path: List<String>, val query: Map<String, String>, val exchange: HttpExchange) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }
}

internal class Reply(val code: Int, val bytes: ByteArray, val contentType: String = "application/json; charset=UTF-8")

internal fun jsonReply(value: Any?, code: Int = 200) = Reply(code, json.toJson(value).encodeToByteArray())

abstract class StubServer : Closeable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Ends in "/", as Retrofit base URLs must. */
    val baseUrl: String get() = "http://localhost:${server.address.port}/"

    internal abstract fun handle(request: Request): Reply

    internal abstract fun errorReply(error: HttpError): Reply

    fun start(): StubServer = apply {
        server.executor = Executors.newCachedThreadPool { Thread(it, javaClass.simpleName).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val reply = try {
                // Split before decoding, so an encoded "/" (%2F) in a tab name stays inside its segment.
                val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it.replace("+", "%2B")) }
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
                handle(Request(exchange.requestMethod, path, query, exchange))
            } catch (e: HttpError) {
                errorReply(e)
            } catch (e: Exception) {
                errorReply(HttpError(500, e.toString(), "INTERNAL"))
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            exchange.responseBody.use { it.write(reply.bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
}
