/*
 * Wraps the live view model's currentCatchupWindowSec in a getter that reads it again on each
 * call.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

internal fun currentCatchupWindowFunction(liveVm: LiveViewModel): () -> Int = liveVm::currentCatchupWindowSec
