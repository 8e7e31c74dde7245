// Stand-in for Flutter's MethodChannel: a named channel on a messenger.
package io.flutter.plugin.common

import channel.MethodHandler

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    /** Sets the handler that answers this channel's calls. */
    fun setMethodCallHandler(handler: MethodHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }
}
