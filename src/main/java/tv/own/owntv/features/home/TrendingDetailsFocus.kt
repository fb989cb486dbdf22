/*
 * Waits 60 ms, then requests focus on the details control; runCatching discards any exception.
 */
package tv.own.owntv.features.home

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestTrendingDetailsFocus(focusRequester: FocusRequester) {
    delay(60L)
    runCatching { focusRequester.requestFocus() }
}
