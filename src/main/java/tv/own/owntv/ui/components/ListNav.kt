package tv.own.owntv.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Where a channel key moves a list: channel up goes [upSkip] rows back, channel down [downSkip]
 * rows on (page up and down alike), kept inside 0..[lastIndex]. Null for other keys.
 */
internal fun chNavTarget(key: Key, current: Int, lastIndex: Int, upSkip: Int, downSkip: Int): Int? {
    val to = when (key) {
        Key.ChannelUp, Key.PageUp -> current - upSkip
        Key.ChannelDown, Key.PageDown -> current + downSkip
        else -> return null
    }
    return to.coerceIn(0, lastIndex.coerceAtLeast(0))
}

/**
 * Channel-key paging for a long list while [chNavEnabled]: a channel key moves to the row
 * [chNavTarget] names and hands its index to [onIndex]. The lambdas are read when a key arrives;
 * nothing happens while [canStep] is false.
 */
fun Modifier.chNavPaging(
    chNavEnabled: Boolean,
    upSkip: Int,
    downSkip: Int,
    canStep: () -> Boolean,
    lastIndex: () -> Int,
    currentIndex: () -> Int,
    onIndex: (Int) -> Unit,
): Modifier = if (!chNavEnabled) this else onPreviewKeyEvent { event ->
    val target = chNavTarget(event.key, currentIndex(), lastIndex(), upSkip, downSkip)
    if (target == null || !canStep() || lastIndex() < 0) return@onPreviewKeyEvent false
    if (event.type == KeyEventType.KeyDown) onIndex(target)
    true
}

/** Scrolls [state] to row [index], then, once that row is laid out, runs [then]. */
fun jumpLazyListTo(scope: CoroutineScope, state: LazyListState, index: Int, then: () -> Unit) {
    scope.launch {
        state.scrollToItem(index)
        withFrameNanos { }
        then()
    }
}

/**
 * The place focus goes back to when a dialog closes: set the returned state before [open] turns
 * true, and when it turns false again focus returns there (and [scroll] to where it was).
 */
@Composable
fun rememberDialogFocusRestore(open: Boolean, scroll: ScrollState? = null): MutableState<FocusRequester?> {
    val target = remember { mutableStateOf<FocusRequester?>(null) }
    var scrolledTo by remember { mutableIntStateOf(0) }
    var wasOpen by remember { mutableStateOf(open) }
    LaunchedEffect(open) {
        if (open) {
            scrolledTo = scroll?.value ?: 0
        } else if (wasOpen) {
            withFrameNanos { }
            scroll?.scrollTo(scrolledTo)
            runCatching { target.value?.requestFocus() }
        }
        wasOpen = open
    }
    return target
}
