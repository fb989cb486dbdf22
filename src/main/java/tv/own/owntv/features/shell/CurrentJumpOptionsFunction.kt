/*
 * Wraps the live view model's currentJumpOptions in a getter that reads the list again on each
 * call.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

internal fun currentJumpOptionsFunction(liveVm: LiveViewModel): () -> List<Int> = liveVm::currentJumpOptions
