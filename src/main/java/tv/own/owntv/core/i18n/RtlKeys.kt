package tv.own.owntv.core.i18n

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.LayoutDirection

/**
 * Maps a physical D-pad key to a semantic direction, flipping left/right under RTL.
 *
 * @return null when [this] is not a horizontal key.
 */
fun Key.horizontalDirection(layoutDirection: LayoutDirection): HorizontalDirection? = when (this) {
    // Only Ltr keeps the arrows literal; any other direction swaps them, so Left means END under
    // RTL.
    Key.DirectionLeft ->
        if (layoutDirection == LayoutDirection.Ltr) HorizontalDirection.START
        else HorizontalDirection.END
    Key.DirectionRight ->
        if (layoutDirection == LayoutDirection.Ltr) HorizontalDirection.END
        else HorizontalDirection.START
    else -> null
}
