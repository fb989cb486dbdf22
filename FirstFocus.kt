package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/** A focus requester that takes focus once its node is composed, so a wizard step opens focused. */
@Composable
internal fun rememberFirstFocus(): FocusRequester {
    val requester = remember { FocusRequester() }
    // requestFocus throws while no node holds the requester yet; the step then keeps its default focus.
    LaunchedEffect(requester) { runCatching { requester.requestFocus() } }
    return requester
}
