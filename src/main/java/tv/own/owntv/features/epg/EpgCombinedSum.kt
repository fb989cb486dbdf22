@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

// Combines all Int flows and emits the sum of their latest values.
internal class EpgCombinedSum(private val flowArray: Array<out Flow<Int>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Nothing is emitted until every flow has produced a value; each later value re-sums the
        // latest ones.
        collector.combineInternal(flowArray, EpgCombineArrayFactory(flowArray), EpgCombineSum)
    }
}
