// Stand-in for the transport library's HTTP backend: its settings, request and response.
package backend

import json.EncoderConfig
import logs.BatchRequest
import java.net.URL

class CctBackend(val readTimeout: Int = 40_000) {
    /** Encodes a batch as its list of log requests; other types go to the default fallback. */
    val dataEncoder = DataEncoder(
        EncoderConfig(mapOf(BatchRequest::class.java to { b, ctx -> ctx.add("logRequest", (b as BatchRequest).logRequests) }))
    )

    class DataEncoder(val config: EncoderConfig)
}

class HttpRequest(val url: URL, val requestBody: BatchRequest, val apiKey: String?)

class HttpResponse(val code: Int, val redirectUrl: URL?, val nextRequestWaitMillis: Long)
