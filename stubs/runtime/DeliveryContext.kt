// Stand-in for the transport library's context: the backend that delivers events, at a priority.
package runtime

data class DeliveryContext(val backendName: String, val priority: Int)
