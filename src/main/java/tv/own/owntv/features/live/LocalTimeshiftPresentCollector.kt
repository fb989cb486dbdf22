package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.player.LiveTuneController

/** Emits true when the received local timeshift is non-null. */
class LocalTimeshiftPresentCollector<T : Any?>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    /**
     * Upstream values must be LocalTimeshift or null; any other type throws ClassCastException.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as LiveTuneController.LocalTimeshift?) != null)
    }
}
