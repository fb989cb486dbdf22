/*
 * Forwards each string with leading and trailing whitespace removed; inner whitespace is kept.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class TrimmedStringCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        collector.emit(value.trim())
    }
}
