// Stand-in for the event store's metrics loader: turns the dropped-event rows into a metrics report.
package dispatch

import android.database.Cursor
import messaging.MetricsBuilder
import metrics.DropReason
import metrics.DroppedCount
import metrics.MetricsReport
import metrics.SourceMetrics
import metrics.TimeWindow
import persistence.SqlEventStore

class BoundFunction(
    val store: SqlEventStore,
    val map: MutableMap<Any?, Any?>,
    val builder: MetricsBuilder,
    val index: Int
) : (Cursor) -> MetricsReport {

    override fun invoke(cursor: Cursor): MetricsReport {
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val counts = map.getOrPut(cursor.getString(0)) { ArrayList<DroppedCount>() } as MutableList<DroppedCount>
            counts.add(DroppedCount(DropReason.forNumber(cursor.getInt(1)), cursor.getLong(2)))
        }
        for ((source, counts) in map) {
            @Suppress("UNCHECKED_CAST")
            builder.sourceMetrics.add(SourceMetrics(source as String, counts as List<DroppedCount>))
        }
        val start = SqlEventStore.withCursor(
            store.getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", null)
        ) { if (it.moveToFirst()) it.getLong(0) else 0L }
        builder.timeWindow = TimeWindow(start, store.clock.time())
        builder.appNamespace = store.context.packageName
        return builder.build()
    }
}
