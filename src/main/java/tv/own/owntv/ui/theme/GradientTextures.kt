package tv.own.owntv.ui.theme

import android.graphics.Bitmap
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Gradients rendered once into small bitmaps and stretched when drawn, so a glow or a wash costs one
 * image draw. Textures are kept per kind, colours and stop positions (the last 64 used).
 */
object GradientTextures {
    enum class Kind { RADIAL, VERTICAL, HORIZONTAL }

    private const val SIDE = 256

    private val cache = object : LinkedHashMap<Triple<Kind, List<Color>, List<Float>?>, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<Kind, List<Color>, List<Float>?>, ImageBitmap>?) =
            size > 64
    }

    /** Null [positions] spaces the colours evenly. */
    @Synchronized
    operator fun get(kind: Kind, colors: List<Color>, positions: List<Float>? = null): ImageBitmap =
        cache.getOrPut(Triple(kind, colors, positions)) { render(kind, colors, positions) }

    private fun render(kind: Kind, colors: List<Color>, positions: List<Float>?): ImageBitmap {
        val argb = colors.map { it.toArgb() }.toIntArray()
        val stops = positions?.toFloatArray()
        val width = if (kind == Kind.VERTICAL) 1 else SIDE
        val height = if (kind == Kind.HORIZONTAL) 1 else SIDE
        val shader = when (kind) {
            Kind.RADIAL -> RadialGradient(SIDE / 2f, SIDE / 2f, SIDE / 2f, argb, stops, Shader.TileMode.CLAMP)
            Kind.VERTICAL -> LinearGradient(0f, 0f, 0f, SIDE.toFloat(), argb, stops, Shader.TileMode.CLAMP)
            Kind.HORIZONTAL -> LinearGradient(0f, 0f, SIDE.toFloat(), 0f, argb, stops, Shader.TileMode.CLAMP)
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawPaint(Paint().apply { this.shader = shader })
        return bitmap.asImageBitmap()
    }
}

/** Radial glow drawn from a cached gradient texture, clipped to the draw bounds. */
fun DrawScope.drawRadialGlow(
    colors: List<Color>,
    center: Offset,
    radius: Float,
    alpha: Float = 1f,
) {
    // A zero or negative radius or alpha draws nothing.
    if (radius <= 0f || alpha <= 0f) return
    val image = GradientTextures[GradientTextures.Kind.RADIAL, colors]
    val left = floor(center.x - radius).toInt()
    val top = floor(center.y - radius).toInt()
    // One pixel wider than the rounded-up diameter, because flooring left can shift the start by
    // up to a pixel. For example, x=10.5 and radius 3 give left 7 and side 7, covering 7.5..13.5.
    val side = ceil(radius * 2f).toInt() + 1
    clipRect {
        drawImage(
            image = image,
            dstOffset = IntOffset(left, top),
            dstSize = IntSize(side, side),
            alpha = alpha.coerceAtMost(1f),
        )
    }
}

/**
 * Elliptical radial glow with **custom stop positions**, stretched over
 * `2 * radiusX` by `2 * radiusY` around [center] and clipped to the
 * draw bounds.
 */
fun DrawScope.drawEllipticalGlow(
    colors: List<Color>,
    positions: List<Float>,
    center: Offset,
    radiusX: Float,
    radiusY: Float,
) {
    if (radiusX <= 0f || radiusY <= 0f) return
    val image = GradientTextures[GradientTextures.Kind.RADIAL, colors, positions]
    val left = floor(center.x - radiusX).toInt()
    val top = floor(center.y - radiusY).toInt()
    clipRect {
        drawImage(
            image = image,
            dstOffset = IntOffset(left, top),
            dstSize = IntSize(ceil(radiusX * 2f).toInt() + 1, ceil(radiusY * 2f).toInt() + 1),
        )
    }
}

/**
 * Vertical gradient of [colors] stretched across the full width between
 * [startY] and [endY]. Below [endY] the rest of the area is filled with
 * the last colour.
 */
fun DrawScope.drawVerticalFade(
    colors: List<Color>,
    startY: Float,
    endY: Float,
    alpha: Float = 1f,
) {
    if (endY <= startY || alpha <= 0f) return
    val image = GradientTextures[GradientTextures.Kind.VERTICAL, colors]
    val top = floor(startY).toInt()
    // Rounded outward so partial pixels at both ends are covered.
    val bottom = ceil(endY).toInt()
    clipRect {
        drawImage(
            image = image,
            dstOffset = IntOffset(0, top),
            dstSize = IntSize(ceil(size.width).toInt(), bottom - top),
            alpha = alpha.coerceAtMost(1f),
        )
        // Solid cap below the fade window.
        if (bottom < size.height) {
            drawRect(
                color = colors.last(),
                topLeft = Offset(0f, bottom.toFloat()),
                size = Size(size.width, size.height - bottom),
                alpha = alpha.coerceAtMost(1f),
            )
        }
    }
}

/**
 * Paint behind the content: a horizontal (LTR leading→trailing) or
 * vertical wash drawn from a gradient texture. [stops] are
 * `position → colour` pairs. RTL mirrors the horizontal axis.
 */
fun Modifier.gradientWash(
    vertical: Boolean,
    vararg stops: Pair<Float, Color>,
): Modifier {
    val colors = stops.map { it.second }
    val positions = stops.map { it.first }
    val kind = if (vertical) {
        GradientTextures.Kind.VERTICAL
    } else {
        GradientTextures.Kind.HORIZONTAL
    }
    // The texture lookup is redone only when the cache block reruns, such as on a size or
    // layout-direction change, not on every draw.
    return drawWithCache { // nosemgrep: unremembered-composable-state — CacheDrawScope, not Compose memoisation
        val image = if (!vertical && layoutDirection == LayoutDirection.Rtl) {
            // Mirror colours and stop positions for RTL.
            GradientTextures[
                kind,
                colors.reversed(),
                positions.map { 1f - it }.reversed(),
            ]
        } else {
            GradientTextures[kind, colors, positions]
        }
        // Rounded up so a fractional width or height still gets covered.
        val dstSize = IntSize(ceil(size.width).toInt(), ceil(size.height).toInt())
        onDrawBehind { drawImage(image, dstSize = dstSize) }
    }
}

/**
 * Fade the content towards its leading and bottom edges (alpha-mask
 * compositing onto an offscreen layer): leading edge over [start] of
 * the width, bottom over [bottom] of the height. RTL mirrors the
 * horizontal fade.
 */
fun Modifier.dissolveEdges(start: Float, bottom: Float): Modifier = graphicsLayer {
    // DstIn must act on this layer only. On the offscreen layer it masks the content, not whatever
    // was drawn behind it.
    compositingStrategy = CompositingStrategy.Offscreen
}.drawWithCache { // nosemgrep: unremembered-composable-state — CacheDrawScope, not Compose memoisation
    val toEnd = layoutDirection == LayoutDirection.Rtl
    val horizontal = if (toEnd) {
        GradientTextures[
            GradientTextures.Kind.HORIZONTAL,
            listOf(Color.Black, Color.Transparent),
            listOf(1f - start, 1f),
        ]
    } else {
        GradientTextures[
            GradientTextures.Kind.HORIZONTAL,
            listOf(Color.Transparent, Color.Black),
            listOf(0f, start),
        ]
    }
    // With bottom 0.25 the content stays opaque up to 0.75 of the height, then fades to nothing at
    // the bottom edge.
    val vertical = GradientTextures[
        GradientTextures.Kind.VERTICAL,
        listOf(Color.Black, Color.Transparent),
        listOf(1f - bottom, 1f),
    ]
    val dstSize = IntSize(ceil(size.width).toInt(), ceil(size.height).toInt())
    onDrawWithContent {
        drawContent()
        // DstIn keeps content only where the mask is opaque, and the two masks multiply.
        drawImage(horizontal, dstSize = dstSize, blendMode = BlendMode.DstIn)
        drawImage(vertical, dstSize = dstSize, blendMode = BlendMode.DstIn)
    }
}

/** Evenly spaced [colors] from 0 to 1. */
fun Modifier.gradientWash(vertical: Boolean, colors: List<Color>): Modifier =
    gradientWash(
        vertical = vertical,
        stops = *colors.mapIndexed { i, color -> (i / (colors.size - 1f)) to color }.toTypedArray(),
    )
