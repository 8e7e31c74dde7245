// Stand-in for Flutter's MethodChannel.Result: how a method call is answered.
package plugin

interface ChannelResult {
    fun success(value: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
