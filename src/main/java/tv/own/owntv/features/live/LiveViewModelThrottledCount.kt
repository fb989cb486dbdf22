package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.util.throttleLatest

/** Emits the throttled count flow for the key, context and set in [tuple]. */
suspend fun LiveViewModel.emitThrottledCount(
    collector: FlowCollector<Any?>,
    tuple: Triple<LiveKey, LiveViewModel.Ctx, Set<Long>>,
) {
    // The Triple is unpacked in order: key, then context, then channel set, matching countFlow's
    // parameters.
    collector.emitAll(countFlow(tuple.first, tuple.second, tuple.third).throttleLatest())
}
