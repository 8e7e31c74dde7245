// Stand-in for the encoders library's JSON encoder: writes objects through the encoders registered by class.
package json

import android.util.JsonWriter
import encoders.EncodingFailure
import java.io.Writer

/** Writes one value, or the fields of an object through JsonEncoderContext.add. */
typealias Encoder = (Any, JsonEncoderContext) -> Unit

class EncoderConfig(
    val objectEncoders: Map<Class<*>, Encoder>,
    val valueEncoders: Map<Class<*>, Encoder> = emptyMap(),
    val fallbackEncoder: Encoder = { obj, _ -> throw EncodingFailure("Couldn't find encoder for type " + obj.javaClass.canonicalName) },
    val ignoreNullValues: Boolean = false
)

class JsonEncoderContext(
    writer: Writer,
    val objectEncoders: Map<Class<*>, Encoder>,
    val valueEncoders: Map<Class<*>, Encoder>,
    val fallbackEncoder: Encoder,
    val ignoreNullValues: Boolean
) {
    val jsonWriter = JsonWriter(writer)

    fun encode(obj: Any?): JsonEncoderContext {
        when (obj) {
            null -> jsonWriter.nullValue()
            is String -> jsonWriter.value(obj)
            is Boolean -> jsonWriter.value(obj)
            is Number -> jsonWriter.value(obj)
            is Collection<*> -> { jsonWriter.beginArray(); obj.forEach { encode(it) }; jsonWriter.endArray() }
            is Map<*, *> -> { jsonWriter.beginObject(); obj.forEach { (k, v) -> add(k.toString(), v) }; jsonWriter.endObject() }
            else -> {
                // Arrays reach this lookup and fail unless registered, while the library writes a
                // byte[] as a Base64 string.
                val objectEncoder = objectEncoders[obj.javaClass]
                if (objectEncoder != null) {
                    jsonWriter.beginObject(); objectEncoder(obj, this); jsonWriter.endObject()
                } else {
                    (valueEncoders[obj.javaClass] ?: fallbackEncoder)(obj, this)
                }
            }
        }
        return this
    }

    /** Writes a named field of the object being encoded. */
    fun add(name: String, value: Any?): JsonEncoderContext {
        if (value == null && ignoreNullValues) return this
        jsonWriter.name(name)
        return encode(value)
    }

    fun finish() {
        jsonWriter.flush()
    }
}
