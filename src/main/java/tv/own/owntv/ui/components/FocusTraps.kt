package tv.own.owntv.ui.components

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Focus enters [target] as its screen opens: a frame at a time, up to [frames] of them, until it
 * takes it or [holds] says focus is inside already (the first frames may come before the screen is
 * laid out).
 */
suspend fun enterFocus(target: FocusRequester, holds: () -> Boolean = { false }, frames: Int = 10) {
    repeat(frames) {
        withFrameNanos {}
        if (holds() || runCatching { target.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return
    }
}

/** Focus can't leave this group in any direction (put it before `focusGroup()`). */
fun Modifier.trapAllFocusExit(): Modifier = focusProperties { onExit = { cancelFocusChange() } }

/** Focus can't leave this group up or down; left and right still move out. */
fun Modifier.trapVerticalFocusExit(): Modifier = focusProperties {
    onExit = {
        if (requestedFocusDirection == FocusDirection.Up || requestedFocusDirection == FocusDirection.Down) cancelFocusChange()
    }
}

private fun Key.isSelect() = this == Key.DirectionCenter || this == Key.Enter || this == Key.NumPadEnter

/**
 * For a menu opened by a long press: the repeats and the release of that press arrive here without
 * its first down, and are swallowed so they do not click the menu's first item. A select press made
 * in the menu passes.
 */
fun Modifier.longPressMenuGuard(): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    onPreviewKeyEvent { event ->
        if (!event.key.isSelect()) return@onPreviewKeyEvent false
        when (event.type) {
            KeyEventType.KeyDown -> { if (event.nativeKeyEvent.repeatCount == 0) pressed = true; !pressed }
            KeyEventType.KeyUp -> !pressed
            else -> false
        }
    }
}
