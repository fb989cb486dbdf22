package tv.own.owntv.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import tv.own.owntv.core.theme.BackgroundConfig
import tv.own.owntv.core.theme.GlassConfig

/** Glass tuning. Defaults to [GlassConfig]. */
val LocalGlass = compositionLocalOf { GlassConfig() }

/** The shared blurred backdrop layer; null when none is provided. */
val LocalBlurredBackdrop = compositionLocalOf { null as BlurredBackdrop? }

/** Root background style. Defaults to [BackgroundConfig]. */
val LocalBackground = compositionLocalOf { BackgroundConfig() }

/**
 * Draw the current frame(s) into [bounds]. Each frame is scaled from its own
 * pixel size up to the root size and offset so that the part lying under
 * [bounds] fills this draw scope. The lower frame is drawn opaque when an upper frame is
 * present, else at 1 − upperWeight;
 * the upper frame, if present, is drawn on top at upperWeight.
 */
fun DrawScope.drawBackdropSlice(blurred: BlurredBackdrop, selection: FrostSelection, bounds: Rect) {
    val rootSize = blurred.rootSizePx
    val rootW = rootSize.width
    val rootH = rootSize.height
    val lower = selection.lower
    // Zero root or bounds sizes would divide by zero below, and an empty lower frame has nothing
    // to draw.
    if (rootW <= 0f || rootH <= 0f || bounds.width <= 0f || bounds.height <= 0f || lower.width <= 0) {
        return
    }

    // Root pixels to scope pixels: bounds 200 wide drawn into a 400-wide scope gives sx = 2, and
    // left 50 gives tx = −100.
    val sx = size.width / bounds.width
    val sy = size.height / bounds.height
    val tx = -bounds.left * sx
    val ty = -bounds.top * sy
    // Undone in finally so the shift is removed even if a draw throws.
    drawContext.transform.translate(tx, ty)
    try {
        // Lower frame always.
        val gsx = rootW / lower.width * sx
        val gsy = rootH / lower.height * sy
        withTransform({ scale(gsx, gsy, pivot = Offset.Zero) }) {
            drawImage(lower, Offset.Zero, alpha = if (selection.upper != null) 1f else 1f - selection.upperWeight)
        }
        // Upper frame mixed in over the lower during a transition.
        selection.upper?.let { up ->
            val gsx2 = rootW / up.width * sx
            val gsy2 = rootH / up.height * sy
            withTransform({ scale(gsx2, gsy2, pivot = Offset.Zero) }) {
                drawImage(up, Offset.Zero, alpha = selection.upperWeight)
            }
        }
    } finally {
        drawContext.transform.translate(-tx, -ty)
    }
}
