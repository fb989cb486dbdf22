/*
 * Wraps a view model as a no-argument function that calls dismissTimeshiftResume.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

internal data class DismissTimeshiftResumeRef(val receiver: LiveViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissTimeshiftResume()
    }
}
