/*
 * Gives forwardLive, bound to this live view model, as a callback with no arguments.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

internal fun forwardLiveFunction(liveVm: LiveViewModel): () -> Unit = liveVm::forwardLive
