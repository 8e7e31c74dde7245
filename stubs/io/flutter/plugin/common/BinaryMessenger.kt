// Stand-in for the engine's binary messenger: routes a method call to the handler of its channel.
package io.flutter.plugin.common

import channel.MethodHandler
import channel.MethodInvocation
import plugin.ChannelResult

class BinaryMessenger {
    private val handlers = HashMap<String, MethodHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers a call as the Dart side does; a channel without a handler answers notImplemented. */
    fun send(channel: String, call: MethodInvocation, result: ChannelResult) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
