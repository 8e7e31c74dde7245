// Stand-ins for the component container's factory types and an event-store query.
package components

import android.database.sqlite.SQLiteDatabase
import runtime.DeliveryContext

interface DependencyContainer

fun interface InstanceFactory {
    fun getPayload(container: DependencyContainer?): Any?
}

/** The distinct transport contexts that have events waiting. */
class IndexedFunction(val index: Int) : (SQLiteDatabase) -> List<DeliveryContext> {
    override fun invoke(db: SQLiteDatabase): List<DeliveryContext> {
        val cursor = db.rawQuery(
            "SELECT DISTINCT t.backend_name, t.priority FROM transport_contexts t JOIN events e ON e.context_id = t._id",
            null
        )
        val contexts = ArrayList<DeliveryContext>()
        cursor.use { while (it.moveToNext()) contexts.add(DeliveryContext(it.getString(0), it.getInt(1))) }
        return contexts
    }
}
