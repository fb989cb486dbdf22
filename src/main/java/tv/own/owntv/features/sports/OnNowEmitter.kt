package tv.own.owntv.features.sports

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem

/** Starts the on-now stream with an empty map. */
internal class OnNowEmitter {
    /**
     * Emits exactly one value and returns; nothing else is sent.
     */
    suspend fun invoke(collector: FlowCollector<Map<GuideSport, List<GuideSportItem>>>) { collector.emit(emptyMap()) }
}
