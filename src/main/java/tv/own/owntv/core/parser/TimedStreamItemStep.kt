/*
 * Reads one list item and passes a non-null item to the callback, adding each part's elapsed time
 * to the shared metrics.
 */
package tv.own.owntv.core.parser

import android.os.SystemClock
import android.util.JsonReader

internal class TimedStreamItemStep(
    private val readItem: (JsonReader) -> Any?,
    private val onItem: suspend (Any) -> Unit,
) {
    suspend operator fun invoke(reader: JsonReader, metrics: XtreamClient.StreamMetrics) {
        val parseStart = SystemClock.elapsedRealtime()
        val item = readItem(reader)
        metrics.parseOrReadMs += SystemClock.elapsedRealtime() - parseStart

        // A null item skips the callback and adds no callback time.
        if (item != null) {
            val callbackStart = SystemClock.elapsedRealtime()
            onItem(item)
            metrics.callbackMs += SystemClock.elapsedRealtime() - callbackStart
        }
    }
}
