/*
 * Forwards every Unit emission to the view model's continueAfterCatchup; the emitted value itself
 * carries no data.
 */
package tv.own.owntv.features.live

import kotlinx.coroutines.flow.FlowCollector

internal class CatchupCollector(
    private val viewModel: LiveViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.continueAfterCatchup()
    }
}
