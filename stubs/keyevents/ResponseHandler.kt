// Stand-in for the key-event channel's callback, told whether the framework handled the event.
package keyevents

fun interface ResponseHandler {
    fun onResponse(handled: Boolean)
}
