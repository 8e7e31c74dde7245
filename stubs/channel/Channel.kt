// Stand-in for the Flutter method-channel interfaces that the app's handlers implement.
package channel

import plugin.ChannelResult

fun interface MethodHandler {
    fun onMethodCall(call: MethodInvocation, result: ChannelResult)
}

/**
 * argument gives null for arguments that are not a map; Flutter's MethodCall accepts a JSONObject
 * and throws ClassCastException for other types.
 */
class MethodInvocation(val method: String, val arguments: Any?) {
    /** The named argument from a map of arguments; null when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

fun interface ReplyHandler {
    fun handleReply(reply: Any?)
}
