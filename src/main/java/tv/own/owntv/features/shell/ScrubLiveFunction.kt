/*
 * Gives scrubLive, bound to this live view model, as a callback that takes one Int.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

internal fun scrubLiveFunction(liveVm: LiveViewModel): (Int) -> Unit = liveVm::scrubLive
