// Stand-in for the transport library's unit of work run under the store's guard.
package synchronization

fun interface GuardedSection {
    fun execute(): Any?
}
