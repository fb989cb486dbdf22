/*
 * Forwards each string downstream with leading and trailing whitespace removed, so "  abc "
 * becomes "abc".
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector

class TrimmedStringCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        downstream.emit(value.trim())
    }
}
