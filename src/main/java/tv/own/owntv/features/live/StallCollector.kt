/*
 * Calls the view model's liveAfterStall once for every Unit emission received.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class StallCollector(
    private val viewModel: LiveViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.liveAfterStall()
    }
}
