package tv.own.owntv.features.shell

import androidx.compose.runtime.withFrameNanos

/** Focus the nav rail (its open section's item) after the next frame. */
internal suspend fun ownTVShellFocusAfterFrame(focusRail: () -> Unit) {
    // Suspends until the next frame, so the rail is focused only after that frame.
    withFrameNanos {}
    focusRail()
}
