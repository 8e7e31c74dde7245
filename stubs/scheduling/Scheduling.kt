// Stand-ins for the transport library's schedulers, which hand their work to the event store.
package scheduling

import persistence.SqlEventStore
import runtime.DeliveryContext

fun interface WorkScheduler {
    fun schedule(context: DeliveryContext, attempt: Int, force: Boolean)
}

class ContextScheduler(val eventStore: SqlEventStore, val workScheduler: WorkScheduler)

class EventUploader(val eventStore: SqlEventStore)
