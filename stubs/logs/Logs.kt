// Stand-in for the transport library's upload payload and the server's answer to it.
package logs

import org.json.JSONObject
import java.io.Reader

/** The batched log events, each a map, list, string, number or a type with an encoder. */
class BatchRequest(val logRequests: List<Any?>)

class UploadResponse(val nextRequestWaitMillis: Long) {
    companion object {
        @JvmStatic
        fun parse(reader: Reader) = UploadResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0))
    }
}
