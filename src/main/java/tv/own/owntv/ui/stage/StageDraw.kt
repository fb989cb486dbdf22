/*
 * Paints the stage's background and its glass card surfaces with Compose draw modifiers.
 * stageBackground reads LocalBackground and the palette and picks one look: an accent glow over a
 * picture, a flat fill, or a light or dark vertical gradient with elliptical glows. stageGlass
 * draws, behind its content, a shadow outside the rounded shape, an optional frosted backdrop
 * slice, the tint fill, a top-edge highlight and an inner ring, in that order. Each clipped layer
 * saves and restores the canvas and resets drawContext.size, so the next layer starts unclipped.
 */
package tv.own.owntv.ui.stage

import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import tv.own.owntv.core.theme.BackgroundStyle
import tv.own.owntv.ui.theme.GlassPositionElement
import tv.own.owntv.ui.theme.GlassPositionState
import tv.own.owntv.ui.theme.LocalBackground
import tv.own.owntv.ui.theme.LocalBlurredBackdrop
import tv.own.owntv.ui.theme.LocalGlass
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.drawBackdropSlice
import tv.own.owntv.ui.theme.drawEllipticalGlow
import tv.own.owntv.ui.theme.gradientWash
import tv.own.owntv.ui.theme.mpx

/**
 * Grows the bounds by inflate on every side (a negative value shrinks them) and shifts them down
 * by dy. The corner radius grows by the same amount, floored at zero, so the curve stays
 * concentric; bounds 0..100 with inflate -2 and radius 1 give 2..98 with square corners.
 */
private fun roundRect(bounds: Rect, inflate: Float, radius: Float, dy: Float = 0f): RoundRect = RoundRect(
    left = bounds.left - inflate,
    top = bounds.top - inflate + dy,
    right = bounds.right + inflate,
    bottom = bounds.bottom + inflate + dy,
    cornerRadius = CornerRadius((radius + inflate).coerceAtLeast(0f)),
)

private fun roundRectPath(rect: RoundRect): Path = Path().apply { addRoundRect(rect) }

/** Soft shadow drawn only outside the rounded shape, in the manner of a CSS box-shadow. */
internal fun DrawScope.drawBoxShadow(
    color: Color,
    blur: Float,
    radius: Float,
    dy: Float = 0f,
    spread: Float = 0f,
    bounds: Rect = size.toRect(),
) {
    if (color.alpha <= 0f) return
    // Turns the blur length into the value given to setShadowLayer; blur 60 gives (30 - 0.5) /
    // 0.57735, about 51.1.
    val blurSigma = (blur / 2f - 0.5f) / 0.57735f
    val shadowRect = roundRect(bounds, spread, radius, dy)
    val shape = roundRectPath(roundRect(bounds, 0f, radius))
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        // The clip is the plain shape, not the spread or shifted one, so no shadow shows under a
        // translucent fill drawn on top later.
        drawContext.transform.clipPath(shape, ClipOp.Difference)
        drawContext.canvas.nativeCanvas.drawRoundRect(
            shadowRect.left,
            shadowRect.top,
            shadowRect.right,
            shadowRect.bottom,
            shadowRect.topLeftCornerRadius.x,
            shadowRect.topLeftCornerRadius.y,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The rect body is painted at alpha 1/255, so it is all but invisible and only the
                // shadow layer, in the full colour, shows. Its offsets are 0 because dy is already
                // in shadowRect.
                this.color = color.copy(alpha = 1f / 255f).toArgb()
                // The floor keeps the radius above zero, since setShadowLayer with radius 0
                // removes the shadow layer.
                setShadowLayer(blurSigma.coerceAtLeast(0.1f), 0f, 0f, color.toArgb())
            },
        )
    } finally {
        drawContext.canvas.restore()
        // Resetting the size after the restore keeps later draws in this scope working from the
        // same size as before.
        drawContext.size = previousSize
    }
}

/**
 * A stroke is centred on its path, so inflating by half the width puts the stroke's inner edge
 * exactly inset past the bounds; width 2 and inset 0 give a ring covering the 2px just outside.
 */
internal fun DrawScope.drawOuterRing(color: Color, width: Float, radius: Float, inset: Float = 0f) {
    val ring = roundRect(size.toRect(), inflate = inset + width / 2f, radius = radius)
    drawRoundRect(
        color = color,
        topLeft = Offset(ring.left, ring.top),
        size = Size(ring.width, ring.height),
        cornerRadius = ring.topLeftCornerRadius,
        style = Stroke(width = width),
    )
}

/**
 * Shrinking by half the width keeps the whole stroke inside the bounds, and the corner radius
 * shrinks with it.
 */
internal fun DrawScope.drawInnerRing(color: Color, width: Float, radius: Float) {
    val ring = roundRect(size.toRect(), inflate = -(width / 2f), radius = radius)
    drawRoundRect(
        color = color,
        topLeft = Offset(ring.left, ring.top),
        size = Size(ring.width, ring.height),
        cornerRadius = ring.topLeftCornerRadius,
        style = Stroke(width = width),
    )
}

/**
 * One glow runs from the colour at the given alpha at the centre to fully transparent at fraction
 * end of the radii.
 */
private fun DrawScope.light(
    color: Color,
    alpha: Float,
    center: Offset,
    rx: Float,
    ry: Float,
    end: Float,
) = drawEllipticalGlow(
    colors = listOf(color.copy(alpha = alpha), color.copy(alpha = 0f)),
    positions = listOf(0f, end),
    center = center,
    radiusX = rx,
    radiusY = ry,
)

private fun Modifier.drawBehindLights(
    lights: DrawScope.(width: Float, height: Float) -> Unit,
): Modifier = drawWithCache {
    // The lambda gets the current width and height so glow centres can be placed as fractions of
    // the size.
    onDrawBehind { lights(size.width, size.height) }
}

/**
 * The branch order matters: a shown picture beats the PLAIN style, and the light and dark
 * gradients apply only when neither matches.
 */
@Composable
fun Modifier.stageBackground(accent: Color): Modifier {
    val background = LocalBackground.current
    val light = LocalStagePalette.current.isLight
    return when {
        // Over a picture only the accent light is drawn.
        background.showsPicture -> if (background.accentLight) {
            drawBehindLights { w, h ->
                light(accent, 0.22f, Offset(w * 0.08f, h * 0.04f), 900.mpx.toPx(), 620.mpx.toPx(), 0.62f)
            }
        } else {
            this
        }
        background.style == BackgroundStyle.PLAIN -> {
            // The flat fill is near white for a light palette and near black otherwise.
            val base = drawBehind { drawRect(if (light) Color(0xFFF4F7F5) else Color(0xFF070B0A)) }
            if (background.accentLight) {
                // Here the accent glow is centred on the top-left corner itself, so only a quarter
                // of it shows.
                base.drawBehindLights { _, _ ->
                    light(
                        color = accent,
                        alpha = if (light) 0.06f else 0.07f,
                        center = Offset.Zero,
                        rx = 1200.mpx.toPx(),
                        ry = 700.mpx.toPx(),
                        end = 0.6f,
                    )
                }
            } else {
                base
            }
        }
        light -> this
            .gradientWash(
                vertical = true,
                0f to Color(0xFFF8FAF9),
                0.55f to Color(0xFFF1F5F3),
                1f to Color(0xFFEEF1F6),
            )
            .drawBehindLights { w, h ->
                light(Color(255, 160, 120), 0.10f, Offset(w * 0.7f, h * 0.18f), 700.mpx.toPx(), 500.mpx.toPx(), 0.6f)
                // The warm glow sits at 70% by 18%, the cool one at the bottom-right corner; the
                // accent is drawn last, over both.
                light(Color(96, 120, 255), 0.10f, Offset(w, h), 1100.mpx.toPx(), 760.mpx.toPx(), 0.6f)
                if (background.accentLight) {
                    light(accent, 0.15f, Offset(w * 0.08f, h * 0.04f), 900.mpx.toPx(), 620.mpx.toPx(), 0.62f)
                }
            }
        else -> this
            .gradientWash(
                vertical = true,
                0f to Color(0xFF0B1216),
                0.55f to Color(0xFF06090B),
                1f to Color(0xFF070A10),
            )
            .drawBehindLights { w, h ->
                light(Color(255, 160, 120), 0.07f, Offset(w * 0.7f, h * 0.18f), 700.mpx.toPx(), 500.mpx.toPx(), 0.6f)
                // The dark look uses the same glow geometry, with a fainter warm glow and a
                // stronger cool one than the light look.
                light(Color(96, 120, 255), 0.16f, Offset(w, h), 1100.mpx.toPx(), 760.mpx.toPx(), 0.6f)
                if (background.accentLight) {
                    light(accent, 0.20f, Offset(w * 0.08f, h * 0.04f), 900.mpx.toPx(), 620.mpx.toPx(), 0.62f)
                }
            }
    }
}

/**
 * Glass card surface: drop shadow, an optional frosted slice of the blurred backdrop, the tinted
 * fill, a highlight along the top edge and an inner ring.
 */
@Composable
fun Modifier.stageGlass(radius: Dp, overContent: Boolean = false): Modifier {
    val glass = LocalGlass.current
    val glassOn = glass.enabled
    val palette = LocalStagePalette.current
    val light = palette.isLight
    // Light palettes lift the fill alpha: glass.alpha 0.5 gives 0.70, and 0.875 or more clamps to
    // 1. Dark palettes use glass.alpha unchanged.
    val alpha = if (light) {
        (0.30f + 0.80f * glass.alpha).coerceIn(0f, 1f)
    } else {
        glass.alpha
    }
    // Over content the fill alpha runs from 0.55 at glass.alpha 0 to 1.0 at 1. With glass off,
    // palette.glassOff is used as it is.
    val fill = if (glassOn) palette.glassTint.copy(alpha = if (overContent) 0.55f + 0.45f * glass.alpha.coerceIn(0f, 1f) else alpha) else palette.glassOff
    val shadow = if (light) Color(20, 40, 32).copy(alpha = if (glassOn) 0.16f else 0.14f) else Color.Black.copy(alpha = if (glassOn) 0.45f else 0.50f)
    // Light palettes without glass get a shorter blur and lift than every other case.
    val blur = if (light && !glassOn) 50.mpx else 60.mpx
    val lift = if (light && !glassOn) 20.mpx else 24.mpx
    val highlight = Color.White.copy(alpha = if (light) 0.90f else 0.10f)
    val innerRing = palette.ink.copy(alpha = if (light) {
        if (glassOn) 0.07f else 0.08f
    } else {
        if (glassOn) 0.07f else 0.05f
    })

    // Frost only when glass is on and a picture is shown.
    val wantsFrost = glassOn && LocalBackground.current.showsPicture
    // The blurred backdrop is read only when frost is wanted, so backdrop and frost stay null
    // otherwise.
    val backdrop = if (wantsFrost) LocalBlurredBackdrop.current else null
    val frost = backdrop?.frostFor(0.9f)

    // The position node tracks this card's bounds so the frost samples the matching slice of the
    // shared backdrop.
    val positionState = if (frost != null) remember { GlassPositionState() } else null
    // The position element is attached only when frost will be drawn, because only the frost step
    // reads its bounds.
    val positioned = if (positionState != null) this.then(GlassPositionElement(positionState)) else this

    return positioned
        .drawWithCache {
            // These paths are rebuilt only when the cache is invalidated, for example when the
            // size changes, not on every frame.
            val r = radius.toPx()
            val innerRingInset = 1.mpx.toPx()
            val interiorShape = roundRectPath(roundRect(size.toRect(), inflate = 0f, radius = r))
            // Interior shape moved down by the ring width; clipping it away from the interior
            // leaves a sliver along the top edge that thins at the corners, about 1px thick at the
            // top.
            val interiorInset = roundRectPath(
                roundRect(size.toRect(), inflate = 0f, radius = r, dy = innerRingInset),
            )
            onDrawBehind {
                drawBoxShadow(
                    shadow,
                    blur = blur.toPx(),
                    radius = r,
                    dy = lift.toPx(),
                    spread = 0f,
                )

                // Frost is clipped to the interior and drawn before the fill, so the tint lies
                // over the backdrop slice.
                if (backdrop != null && frost != null && positionState != null) {
                    val previousSize = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.clipPath(interiorShape, ClipOp.Intersect)
                        drawBackdropSlice(backdrop, frost, positionState.bounds)
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = previousSize
                    }
                }
                // The fill covers the frost, or the bare area when there is no frost.
                drawPath(
                    interiorShape,
                    color = fill,
                )

                // The highlight is drawn only with glass on, and lands only in the top sliver
                // between the two clips.
                if (glassOn) {
                    val previousSize = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.clipPath(interiorShape, ClipOp.Intersect)
                        val innerPreviousSize = drawContext.size
                        drawContext.canvas.save()
                        try {
                            drawContext.transform.clipPath(
                                interiorInset,
                                ClipOp.Difference,
                            )
                            drawRect(highlight)
                        } finally {
                            drawContext.canvas.restore()
                            drawContext.size = innerPreviousSize
                        }
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = previousSize
                    }
                }
                // The ring is drawn last so it sits over the fill and the highlight.
                drawInnerRing(innerRing, width = innerRingInset, radius = r)
            }
        }
}
/**
 * Horizontal wash in the palette's wash colour. Light palettes use fixed stops; dark ones use
 * [darkStops] as (position, alpha) pairs.
 */
@Composable
fun Modifier.backdropLeftWash(darkStops: Array<Pair<Float, Float>>): Modifier {
    val palette = LocalStagePalette.current
    // Light palettes ignore darkStops: the wash is full at the left edge, 0.75 at 30% and gone by
    // 62%.
    val stops = if (palette.isLight) {
        arrayOf(0f to 1f, 0.30f to 0.75f, 0.62f to 0f, 1f to 0f)
    } else {
        darkStops
    }
    // Each stop's second value becomes the alpha of palette.wash at that position.
    return gradientWash(
        vertical = false,
        *stops.map { (stop, alpha) -> stop to palette.wash.copy(alpha = alpha) }.toTypedArray(),
    )
}
