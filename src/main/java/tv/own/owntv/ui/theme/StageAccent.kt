package tv.own.owntv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Immutable accent tuple: accent fill, content colour on the accent, and focus colour.
 */
data class StageAccent internal constructor(
    val accent: Color,
    val onAccent: Color,
    val focus: Color,
)
