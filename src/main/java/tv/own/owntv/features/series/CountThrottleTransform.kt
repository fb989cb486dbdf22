/*
 * Maps each key, context and hidden-id triple to the view model's count stream, passes it through
 * throttleLatest, and forwards its values to the collector.
 */
package tv.own.owntv.features.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.util.throttleLatest

internal class CountThrottleTransform(private val viewModel: SeriesViewModel) :
    suspend (FlowCollector<Int>, Triple<LiveKey, SeriesViewModel.Ctx, Set<Long>>) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<Int>,
        value: Triple<LiveKey, SeriesViewModel.Ctx, Set<Long>>
    ) {
        val (key, ctx, hiddenIds) = value
        // emitAll suspends until the count stream completes, so this call lasts as long as that
        // stream does.
        collector.emitAll(
            viewModel.countFlow(key, ctx, hiddenIds).throttleLatest()
        )
    }
}
