/*
 * Forwards metered-network changes to a collector, and forwards nothing when disabled.
 */
package tv.own.owntv.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

internal suspend fun OwnTVPlayer.forwardConnectivityLatest(collector: FlowCollector<Boolean>, enabled: Boolean) {
    // drop(1) skips the first value the flow gives, so only later changes pass.
    val inner = if (enabled) connectivity.isMetered.drop(1) else emptyFlow()
    collector.emitAll(inner)
}
