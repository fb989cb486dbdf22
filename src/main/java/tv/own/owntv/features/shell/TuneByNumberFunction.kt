/*
 * Gives tuneByNumber as a suspending callback, so callers must run it in a coroutine to get its
 * DirectTuneResult.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.DirectTuneResult

internal fun tuneByNumberFunction(liveVm: LiveViewModel): suspend (Int) -> DirectTuneResult = liveVm::tuneByNumber
