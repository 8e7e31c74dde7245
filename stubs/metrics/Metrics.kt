// Stand-in for the transport library's client metrics: why events were dropped and the report.
package metrics

enum class DropReason(val number: Int) {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1);

    companion object {
        fun forNumber(number: Int): DropReason = values().firstOrNull { it.number == number } ?: REASON_UNKNOWN
    }
}

class DroppedCount(val reason: DropReason, val count: Long)

class SourceMetrics(val logSource: String, val dropped: List<DroppedCount>)

class TimeWindow(val startMs: Long, val endMs: Long)

class MetricsReport(
    val timeWindow: TimeWindow?,
    val sourceMetrics: List<SourceMetrics>,
    val globalMetrics: Any?,
    val appNamespace: String
)
