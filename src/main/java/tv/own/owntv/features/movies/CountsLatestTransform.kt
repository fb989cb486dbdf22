/*
 * For one key, context and favourite set, forwards the count from the model's count flow,
 * throttled so that only the latest values are passed on.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.util.throttleLatest

class CountsLatestTransform(private val model: MovieViewModel) :
    suspend (FlowCollector<Int>, Triple<LiveKey, MovieViewModel.Ctx, Set<Long>>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Int>,
        triple: Triple<LiveKey, MovieViewModel.Ctx, Set<Long>>,
    ) {
        val (key, ctx, favs) = triple
        // emitAll collects the throttled flow until it completes, so this call suspends for that
        // whole time.
        collector.emitAll(model.countFlow(key, ctx, favs).throttleLatest())
    }
}
