/*
 * Turns each Unit emission from a flow into an in-app toast that always shows the same fixed
 * message.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.ui.components.InAppToastState

internal class CatchupUnavailableCollector<T>(
    private val localSubToast: InAppToastState,
    private val catchupUnavailable: String
) : FlowCollector<Unit> {
    /**
     * The value carries nothing, so repeated emissions show the same text again.
     */
    override suspend fun emit(value: Unit) {
        localSubToast.show(catchupUnavailable)
    }
}
