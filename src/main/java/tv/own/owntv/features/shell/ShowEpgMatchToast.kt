/*
 * Shows an EPG match message in the in-app toast, then clears the pending finished-match state.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.ui.components.InAppToastState

internal fun showEpgMatchToast(
    epgMatchToast: InAppToastState,
    text: String,
    finishedMatch: androidx.compose.runtime.MutableState<EpgMatchSummary?>,
) {
    // The toast stays up for 6000 ms, which is six seconds.
    epgMatchToast.show(text, 6000L)
    // The state is cleared only after the toast has been started.
    finishedMatch.value = null
}
