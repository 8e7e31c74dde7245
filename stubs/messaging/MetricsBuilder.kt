// Stand-in for the client metrics builder, filled field by field before build().
package messaging

import metrics.MetricsReport
import metrics.SourceMetrics
import metrics.TimeWindow

class MetricsBuilder {
    var timeWindow: TimeWindow? = null
    var sourceMetrics: MutableList<SourceMetrics> = ArrayList()
    var globalMetrics: Any? = null
    var appNamespace: String = ""

    fun build() = MetricsReport(timeWindow, sourceMetrics.toList(), globalMetrics, appNamespace)
}
