/*
 * Collects the view model's catchupUnavailable flow and shows one toast per event.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.ui.components.InAppToastState

internal suspend fun catchupUnavailableLambda(
    liveVm: LiveViewModel,
    localSubToast: InAppToastState,
    catchupUnavailable: String
) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    liveVm.catchupUnavailable.collect(CatchupUnavailableCollector<Unit>(localSubToast, catchupUnavailable))
}
