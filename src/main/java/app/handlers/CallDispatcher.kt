/*
 * Answers method calls on the keys channel. For generateKeyPair it reads the alias and strongBox
 * arguments, asks MainActivity to make the key pair, and answers "ok" or an error with code
 * keystore and the exception's message. Every other method is answered notImplemented.
 */
package app.handlers

import channel.MethodHandler
import channel.MethodInvocation
import plugin.ChannelResult
import top.eltelin.power.MainActivity

/**
 * Handles the `smart_strip/keys` channel; like CallbackDispatcher, `kind` tells what `payload` is
 * (28: the MainActivity).
 */
class CallDispatcher(val kind: Int, val payload: Any?) : MethodHandler {

    override fun onMethodCall(call: MethodInvocation, result: ChannelResult) {
        when (call.method) {
            "generateKeyPair" -> {
                val alias = call.argument<String>("alias")!!
                // A missing strongBox argument counts as false, so the key is made without
                // StrongBox.
                val strongBox = call.argument<Boolean>("strongBox") ?: false
                // A key store failure is answered as an error so the Dart side sees it instead of a crash.
                try {
                    MainActivity.generateKeyPair(alias, strongBox)
                } catch (e: Exception) {
                    result.error("keystore", e.message, null)
                    return
                }
                result.success("ok")
            }
            else -> result.notImplemented()
        }
    }
}
