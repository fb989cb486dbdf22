/*
 * Waits 60 ms, then requests focus on the trailer control; runCatching discards any exception.
 */
package tv.own.owntv.features.home

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestTrendingTrailerFocus(focusRequester: FocusRequester) {
    delay(60L)
    runCatching { focusRequester.requestFocus() }
}
