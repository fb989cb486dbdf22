/*
 * Each tick asks the Exo engine to emit position and duration, but only while Exo is active.
 */
package tv.own.owntv.player

import kotlinx.coroutines.flow.FlowCollector

internal class ExoTickCollector(private val player: OwnTVPlayer) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (!player.exoActive) return
        player.exoEngine?.emitPositionDuration()
    }
}
