package tv.own.owntv.ui.theme

import androidx.compose.ui.graphics.ImageBitmap

/**
 * What to draw for the slice region this frame: the [lower] snapshot, plus —
 * mid-transition only — the [upper] snapshot blended on top at [upperWeight].
 * When [upper] is null only the lower frame is drawn, so no second drawImage
 * is issued.
 */
data class FrostSelection(
    val lower: ImageBitmap,
    val upper: ImageBitmap?,
    val upperWeight: Float,
)
