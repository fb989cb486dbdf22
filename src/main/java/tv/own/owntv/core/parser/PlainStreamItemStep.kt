/*
 * Reads one list item and passes it to the callback when not null; unlike the timed step, it
 * records nothing in the metrics.
 */
package tv.own.owntv.core.parser

import android.util.JsonReader

internal class PlainStreamItemStep(
    private val readItem: (JsonReader) -> Any?,
    private val onItem: suspend (Any) -> Unit,
) {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(reader: JsonReader, metrics: XtreamClient.StreamMetrics) {
        val item = readItem(reader)
        if (item != null) onItem(item)
    }
}
