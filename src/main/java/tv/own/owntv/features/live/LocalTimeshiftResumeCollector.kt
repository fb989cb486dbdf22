/*
 * Turns each emitted local timeshift value into its resumeAtWallMs, or into null when the value
 * itself is null.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.player.LiveTuneController

class LocalTimeshiftResumeCollector<T>(
    private val downstream: FlowCollector<Long?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val local = value as LiveTuneController.LocalTimeshift?
        downstream.emit(local?.resumeAtWallMs)
    }
}
