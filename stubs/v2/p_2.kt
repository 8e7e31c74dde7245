// Stand-in for Flutter's MethodChannel: a named channel on a messenger.
package v2

import channel.MethodHandler
import m1.K1_2

class p_2(val messenger: K1_2, val name: String) {
    /** Sets the handler that answers this channel's calls. */
    fun b(handler: MethodHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }
}
