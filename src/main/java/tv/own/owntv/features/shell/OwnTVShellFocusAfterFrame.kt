package tv.own.owntv.features.shell

import androidx.compose.runtime.withFrameNanos

/** Focus the first item in the nav rail after the next frame. */
internal suspend fun ownTVShellFocusAfterFrame(focusRail: () -> Unit) {
    // Suspends until the next frame, so the rail is focused only after that frame.
    withFrameNanos {}
    focusRail()
}
