/*
 * Robolectric tests of the jobs CallbackDispatcher runs on an SqlEventStore with a settable clock.
 * Kind 6 loads the dropped-event metrics report, 7 deletes expired events, 8 resets counts after
 * an upload, and 9 reschedules contexts that have waiting events. Each test seeds tables with raw
 * SQL and reads the results back from the same database.
 */
package app.transport

import android.database.DatabaseUtils
import metrics.DropReason
import metrics.MetricsReport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.SqlEventStore
import runtime.DeliveryContext
import scheduling.ContextScheduler
import scheduling.EventUploader

@RunWith(RobolectricTestRunner::class)
class EventStoreJobsTest {
    /**
     * The store's clock reads this field, so a test moves time by assigning it before running a
     * job.
     */
    private var now = 100L
    /**
     * 600_000 is the event lifetime in milliseconds; cleanup deletes events strictly older than
     * it.
     */
    private val store = SqlEventStore(RuntimeEnvironment.getApplication(), { now }, SqlEventStore.Config(600_000))
    private val db = store.getDatabase()

    /**
     * Reads the first column of the query's first row as a long.
     */
    private fun long(sql: String) = DatabaseUtils.longForQuery(db, sql, null)

    @Test
    fun loadsMetricsReportPerLogSource() {
        // Rows are (log_source, reason, count). The expected report maps reason 1 to
        // MESSAGE_TOO_OLD and reason 0 to REASON_UNKNOWN.
        db.execSQL("INSERT INTO log_event_dropped VALUES ('a', 1, 3), ('a', 0, 2), ('b', 1, 5)")
        now = 5_000
        val report = CallbackDispatcher(6, store).execute() as MetricsReport
        val bySource = report.sourceMetrics.associate { s -> s.logSource to s.dropped.map { it.reason to it.count }.toSet() }
        assertEquals(mapOf("a" to setOf(DropReason.MESSAGE_TOO_OLD to 3L, DropReason.REASON_UNKNOWN to 2L),
            "b" to setOf(DropReason.MESSAGE_TOO_OLD to 5L)), bySource)
        // The window starts at 100, the clock's reading when the store was made, and ends at the
        // current 5_000.
        assertEquals(100L to 5_000L, report.timeWindow!!.startMs to report.timeWindow!!.endMs)
        assertEquals("top.eltelin.power", report.appNamespace)
        // Loading must leave no transaction open.
        assertEquals(false, db.inTransaction())
    }

    @Test
    fun cleanUpDeletesExpiredEventsAndCountsThemDropped() {
        db.execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1, 't1', 100), (1, 't1', 399999), (1, 't1', 400000), (1, 't2', 1)")
        db.execSQL("INSERT INTO log_event_dropped VALUES ('t1', 1, 4)")
        now = 1_000_000
        // With now at 1_000_000 the cutoff is 400_000. Events at 100, 399_999 and 1 are deleted,
        // giving 3, and the one at exactly 400_000 stays.
        assertEquals(3, CallbackDispatcher(7, store).execute())
        assertEquals(400_000L, long("SELECT group_concat(timestamp_ms) FROM events"))
        // t1 had 4 dropped and loses 2 more events, giving 6. t2 had no row and gets a new one
        // with 1. Reason 1 is the too-old reason.
        assertEquals(6L, long("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 't1' AND reason = 1"))
        assertEquals(1L, long("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 't2' AND reason = 1"))
    }

    @Test
    fun resetClearsDroppedCountsAndStampsUploadTime() {
        db.execSQL("INSERT INTO log_event_dropped VALUES ('a', 1, 3)")
        now = 7_777
        // Kind 8 with an uploader empties the dropped counts and stamps the clock's 7_777 as the
        // last upload time.
        CallbackDispatcher(8, EventUploader(store)).execute()
        assertEquals(0L, long("SELECT COUNT(*) FROM log_event_dropped"))
        assertEquals(7_777L, long("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun reschedulesEachContextThatHasEvents() {
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 0), (2, 'log', 1), (3, 'idle', 2)")
        db.execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1, 't', 1), (1, 't', 2), (2, 't', 3)")
        val scheduled = ArrayList<Triple<DeliveryContext, Int, Boolean>>()
        CallbackDispatcher(9, ContextScheduler(store) { c, attempt, force -> scheduled.add(Triple(c, attempt, force)) }).execute()
        // Context 3 has no events, so it is not scheduled. Each other context is scheduled once
        // with attempt 1 and no force, even though context 1 has two events.
        assertEquals(setOf(Triple(DeliveryContext("cct", 0), 1, false), Triple(DeliveryContext("log", 1), 1, false)), scheduled.toSet())
        assertEquals(2, scheduled.size)
    }
}
