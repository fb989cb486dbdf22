package tv.own.owntv.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The app's accent roles: the theme primary, the focus ring and the accent drawn over video. */
data class OwnTVColors(
    val primary: Color = Color(0xFF2FC79B),
    val onPrimary: Color = Color(0xFF04140F),
    val focusBorder: Color = Color(0xFF7BE3C4),
    val accentOnVideo: Color = Color(0xFF5FE0B8),
    val onAccentOnVideo: Color = Color(0xFF04140F),
    val statusError: Color = Color(0xFFFF8A7A),
    val favorite: Color = Color(0xFFFFC94D),
)

val LocalOwnTVColors = staticCompositionLocalOf { OwnTVColors() }
