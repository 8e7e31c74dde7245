/*
 * Robolectric tests of CallbackDispatcher's upload over a CctBackend, against a local HTTP server.
 * The server records the request headers and the gunzipped body, then answers by path: gzipped or
 * plain JSON carrying a wait of 1234 ms, a 307 redirect, or 503 for any other path.
 */
package app.transport

import backend.CctBackend
import backend.HttpRequest
import com.sun.net.httpserver.HttpServer
import logs.BatchRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val received = HashMap<String, String>()
    /**
     * Port 0 takes a free port; the upload helper reads the actual one back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestHeaders.forEach { (name, values) -> received[name.lowercase()] = values.single() }
            // Headers are stored under lowercase names, so lookups ignore the casing sent. The
            // body is always read through gzip, matching the Content-Encoding the upload is
            // expected to send.
            received["body"] = GZIPInputStream(exchange.requestBody).reader().readText()
            val body = """{"nextRequestWaitMillis": 1234}""".toByteArray()
            when (exchange.requestURI.path) {
                "/gzip" -> {
                    exchange.responseHeaders.add("Content-Encoding", "gzip")
                    // Length 0 makes the response chunked, since the gzipped size is not known in
                    // advance. The redirect and error paths pass -1, which sends no body.
                    exchange.sendResponseHeaders(200, 0)
                    GZIPOutputStream(exchange.responseBody).use { it.write(body) }
                }
                "/plain" -> { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body) }
                "/moved" -> { exchange.responseHeaders.add("Location", "http://127.0.0.1/new"); exchange.sendResponseHeaders(307, -1) }
                else -> exchange.sendResponseHeaders(503, -1)
            }
            exchange.close()
        }
        start()
    }

    /**
     * Stopping with no delay frees each test's port at once.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * The default batch holds one log request map, with source "strip" and count 2.
     */
    private fun upload(path: String, batch: BatchRequest = BatchRequest(listOf(mapOf("source" to "strip", "count" to 2)))) =
        CallbackDispatcher(0, CctBackend()).upload(HttpRequest(URL("http://127.0.0.1:${server.address.port}$path"), batch, "key-1"))

    @Test
    fun uploadSendsGzippedJsonAndReadsWait() {
        val response = upload("/gzip")
        // 1234 comes out of a gzipped response, so the upload must decompress the reply before
        // reading its JSON.
        assertEquals(200 to 1234L, response.code to response.nextRequestWaitMillis)
        assertEquals("""{"logRequest":[{"source":"strip","count":2}]}""", received["body"])
        assertEquals(listOf("gzip", "application/json", "key-1"), listOf("content-encoding", "content-type", "x-goog-api-key").map { received[it] })
    }

    @Test
    fun uploadAnswersPlainBodyRedirectErrorsAndFailures() {
        assertEquals(1234L, upload("/plain").nextRequestWaitMillis)
        val moved = upload("/moved")
        // A 307 is answered with the Location header as redirectUrl.
        assertEquals(307 to URL("http://127.0.0.1/new"), moved.code to moved.redirectUrl)
        // An error status is answered with a wait of 0.
        assertEquals(503 to 0L, upload("/down").let { it.code to it.nextRequestWaitMillis })
        // A batch holding a type with no encoder fails to encode.
        assertEquals(400, upload("/gzip", BatchRequest(listOf(Thread()))).code)
        server.stop(0)
        // With the server gone the connection fails, and the upload answers 500 instead of
        // throwing.
        assertEquals(500, upload("/gzip").code)
    }
}
