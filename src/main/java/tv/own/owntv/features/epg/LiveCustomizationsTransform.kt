/*
 * Maps a source id to a flow of live-section customizations and relays that flow's emissions into
 * the given collector.
 */
package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

/** Live-section customizations of the given source, or defaults for a negative source id. */
class LiveCustomizationsTransform(private val viewModel: EpgViewModel) :
    suspend (FlowCollector<SectionCustomizations>, Long) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SectionCustomizations>, value: Long) {
        // A negative id, such as -1, gives a single default value and skips observing the store.
        val flow: Flow<SectionCustomizations> =
            if (value < 0L) flowOf(SectionCustomizations()) else viewModel.customize.observe(value, MediaType.LIVE)
        // emitAll suspends, forwarding every emission until the chosen flow completes or the
        // coroutine is cancelled.
        collector.emitAll(flow)
    }
}
