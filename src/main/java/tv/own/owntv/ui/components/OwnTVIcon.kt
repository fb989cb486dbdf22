/*
 * Draws a set of TV-app icons on a Compose Canvas. Each icon is laid out on a 24-by-24 unit grid
 * and scaled by s, the available size divided by 24. The OwnTVIcon composable first looks the icon
 * up in StagePaths, a lazily parsed map of Path objects built from stageGlyphPaths. On a hit it
 * draws that path under a scale transform and returns; otherwise a when over the enum draws lines,
 * arcs, rounded rects and small paths, mapping grid units to pixels through the p helper.
 * drawStageGlyph draws the same parsed paths from an existing DrawScope at a caller-chosen
 * position and size, sharing the one module-level map.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Own TV icon set drawn into a [Canvas]. Every glyph is authored in a 24x24 unit
 * canvas and scaled to the available size. Icons with an SVG `d` string in
 * [stageGlyphPaths] are parsed with [PathParser] and drawn from that path; the
 * remaining icons are drawn from lines, arcs, circles and small paths below.
 */
/** Lazily parsed icon paths (SVG `d` form via [stageGlyphPaths]), shared by every [OwnTVIcon] instance. */
private val StagePaths: Map<OwnTVIcon, Path> by lazy {
    // mapValues runs the parser once per entry, so each icon gets its own Path even though
    // associateWith gives every entry of stageGlyphPaths the same PLACEHOLDER_GLYPH string, and
    // all of these icons render the same ring. The lazy delegate defers reading stageGlyphPaths,
    // which is declared at the bottom of the file, until the first draw asks for a path.
    stageGlyphPaths.mapValues { (_, d) -> PathParser().parsePathString(d).toPath() }
}

/** Stage glyphs that may be drawn filled; all other stage glyphs stay stroked even when `filled`. */
private val StageFillable = setOf(
    OwnTVIcon.PLAY,
    OwnTVIcon.STAR,
    OwnTVIcon.FAVORITE,
    OwnTVIcon.REC,
)

/**
 * Draws the parsed stage glyph for [icon], scaled from the 24-unit canvas to [sizePx]
 * and placed at [topLeft]. Does nothing for icons without a stage path.
 */
fun DrawScope.drawStageGlyph(
    icon: OwnTVIcon,
    tint: Color,
    topLeft: Offset,
    sizePx: Float,
    filled: Boolean = false,
) {
    // The Elvis return makes this a no-op for any icon missing from stageGlyphPaths, so callers
    // get no fallback here; the hand-drawn icons only render through the OwnTVIcon composable.
    val path = StagePaths[icon] ?: return
    // Factor from grid units to pixels: sizePx = 48 gives s = 2, so grid point (12, 12) lands at
    // (24, 24) before the translate is applied.
    val s = sizePx / 24f
    // The translate is the outer transform and the scale the inner one, so topLeft stays in pixels
    // and is not multiplied by s. Nesting them the other way round would place the glyph at
    // topLeft times s.
    withTransform({ translate(topLeft.x, topLeft.y) }) {
        withTransform({ scale(s, s, Offset.Zero) }) {
            val style =
                if (filled && icon in StageFillable) {
                    Fill
                } else {
                    // The width of 2 is in grid units and is scaled with the path, so at s = 2 the
                    // line is 4 px wide, the same as the 2f * s stroke the hand-drawn icons use.
                    // Round caps and joins soften the path ends and corners.
                    Stroke(2f, 0f, StrokeCap.Round, StrokeJoin.Round)
                }
            drawPath(path, tint, style = style)
        }
    }
}

/**
 * Fills its modifier's bounds with one glyph. The function and the enum share the name OwnTVIcon,
 * which Kotlin allows because functions and classes live in separate namespaces, so the icon
 * parameter's type resolves to the enum.
 */
@Composable
fun OwnTVIcon(icon: OwnTVIcon, tint: Color, modifier: Modifier = Modifier, filled: Boolean = false) {
    Canvas(modifier = modifier) {
        // The smaller side sets the scale and nothing centres the glyph, so on a non-square canvas
        // it sits at the top-left. A 48 by 32 px canvas gives s = 32 / 24 ≈ 1.33 and a 32 px glyph
        // with 16 px of empty width to its right.
        val size = this.size.minDimension
        val s = size / 24f
        // Default stroke for the hand-drawn icons, 2 grid units wide with round caps.
        // PAGE_TOWARD_FIRST and PAGE_TOWARD_LAST build a thinner 1.6-unit stroke for their
        // details, and CATCHUP, WEATHER, NETWORK and DNS build a 1.7-unit one.
        val stroke = Stroke(2f * s, 0f, StrokeCap.Round, StrokeJoin.Round)
        val stagePath = StagePaths[icon]
        // The stage lookup runs before the when, so an icon listed in stageGlyphPaths is always
        // drawn from its path and never reaches a branch below.
        if (stagePath != null) {
            // Parsed glyphs are in 24-unit coordinates; `filled` only applies to fillable glyphs.
            withTransform({ scale(s, s, Offset.Zero) }) {
                val style = if (filled && icon in StageFillable) Fill
                else Stroke(2f, 0f, StrokeCap.Round, StrokeJoin.Round)
                drawPath(stagePath, tint, style = style)
            }
            // Leaves only the draw lambda, skipping the when below.
            return@Canvas
        }
        // Every coordinate goes through p and every length or radius is written as units times s
        // (e.g. 8f * s), so each branch stays in the 24-unit grid.
        when (icon) {
            // three lines
            OwnTVIcon.MENU -> {
                drawLineStroke(p(s, 4f, 7f), p(s, 20f, 7f), tint, stroke)
                drawLineStroke(p(s, 4f, 12f), p(s, 20f, 12f), tint, stroke)
                drawLineStroke(p(s, 4f, 17f), p(s, 20f, 17f), tint, stroke)
            }
            // plus
            OwnTVIcon.ADD -> {
                drawLineStroke(p(s, 12f, 5f), p(s, 12f, 19f), tint, stroke)
                drawLineStroke(p(s, 5f, 12f), p(s, 19f, 12f), tint, stroke)
            }
            // circle with filled half
            OwnTVIcon.THEME -> {
                drawCircleStroke(p(s, 12f, 12f), 8f * s, tint, stroke)
                // Compose measures angles clockwise from 3 o'clock, so -90 is 12 o'clock and a
                // 180-degree sweep with useCenter fills the right half. The 16-unit box from (4,
                // 4) matches the ring of radius 8 centred at (12, 12).
                drawArc(
                    tint,
                    startAngle = -90f,
                    sweepAngle = 180f,
                    useCenter = true,
                    topLeft = p(s, 4f, 4f),
                    size = Size(16f * s, 16f * s),
                    style = Fill,
                )
            }
            // frame with pointers
            OwnTVIcon.ZOOM -> {
                // The frame spans 16 by 14 units. The diagonal runs from (9, 15) to (15, 9), and
                // each end gets two 3.6-unit strokes (15 - 11.4, 12.6 - 9) forming an arrowhead.
                drawRoundRectStroke(p(s, 4f, 5f), p(s, 20f, 19f), 2f * s, tint, stroke)
                drawLineStroke(p(s, 9f, 15f), p(s, 15f, 9f), tint, stroke)
                drawLineStroke(p(s, 15f, 9f), p(s, 11.4f, 9f), tint, stroke)
                drawLineStroke(p(s, 15f, 9f), p(s, 15f, 12.6f), tint, stroke)
                drawLineStroke(p(s, 9f, 15f), p(s, 12.6f, 15f), tint, stroke)
                drawLineStroke(p(s, 9f, 15f), p(s, 9f, 11.4f), tint, stroke)
            }
            // lines + play triangle
            OwnTVIcon.PLAYLIST -> {
                drawLineStroke(p(s, 4f, 7f), p(s, 16f, 7f), tint, stroke)
                drawLineStroke(p(s, 4f, 12f), p(s, 16f, 12f), tint, stroke)
                drawLineStroke(p(s, 4f, 17f), p(s, 11f, 17f), tint, stroke)
                // Same closed shape the triangle helper builds, written inline: a right-pointing
                // triangle with its tip at (21, 17), filled.
                val tri = Path().apply {
                    moveTo(p(s, 15f, 14f).x, p(s, 15f, 14f).y)
                    lineTo(p(s, 21f, 17f).x, p(s, 21f, 17f).y)
                    lineTo(p(s, 15f, 20f).x, p(s, 15f, 20f).y)
                    close()
                }
                drawPath(tri, tint, style = Fill)
            }
            // camera body + play triangle
            OwnTVIcon.VIDEO -> {
                drawRoundRectStroke(p(s, 3f, 6f), p(s, 21f, 18f), 2.5f * s, tint, stroke)
                val tri = Path().apply {
                    moveTo(p(s, 10f, 9f).x, p(s, 10f, 9f).y)
                    lineTo(p(s, 15f, 12f).x, p(s, 15f, 12f).y)
                    lineTo(p(s, 10f, 15f).x, p(s, 10f, 15f).y)
                    close()
                }
                drawPath(tri, tint, style = Fill)
            }
            // three nodes joined by lines
            OwnTVIcon.SHARE -> {
                // Three rings of radius 2.4. The connecting lines start and end about 2.2 units
                // from the ring centres, so they reach to just inside each ring's outline.
                drawCircleStroke(p(s, 6f, 12f), 2.4f * s, tint, stroke)
                drawCircleStroke(p(s, 18f, 6f), 2.4f * s, tint, stroke)
                drawCircleStroke(p(s, 18f, 18f), 2.4f * s, tint, stroke)
                drawLineStroke(p(s, 8f, 11f), p(s, 16f, 7f), tint, stroke)
                drawLineStroke(p(s, 8f, 13f), p(s, 16f, 17f), tint, stroke)
            }
            // up arrow over a base line
            OwnTVIcon.REMOTE_CHANNEL_UP -> {
                drawLineStroke(p(s, 5f, 10f), p(s, 12f, 4f), tint, stroke)
                drawLineStroke(p(s, 12f, 4f), p(s, 19f, 10f), tint, stroke)
                drawLineStroke(p(s, 12f, 4f), p(s, 12f, 18f), tint, stroke)
                // The base line sits at y 21, three units below the arrow's tail at y 18; the down
                // arrow mirrors this with its top line at y 3.
                drawLineStroke(p(s, 4f, 21f), p(s, 20f, 21f), tint, stroke)
            }
            // down arrow under a top line
            OwnTVIcon.REMOTE_CHANNEL_DOWN -> {
                drawLineStroke(p(s, 5f, 14f), p(s, 12f, 20f), tint, stroke)
                drawLineStroke(p(s, 12f, 20f), p(s, 19f, 14f), tint, stroke)
                drawLineStroke(p(s, 12f, 20f), p(s, 12f, 6f), tint, stroke)
                drawLineStroke(p(s, 4f, 3f), p(s, 20f, 3f), tint, stroke)
            }
            // Three stacked pages (back pages translucent) plus an arrow
            // pointing toward the first page.
            OwnTVIcon.PAGE_TOWARD_FIRST -> {
                // Pages are 6 by 9 unit rounded rects stepping 3 units right and 2 down, with
                // alpha 0.38, 0.66 and then full tint, so the rightmost page is opaque. The arrow
                // uses the full-width stroke and points left.
                val thin = Stroke(1.6f * s, 0f, StrokeCap.Round, StrokeJoin.Round)
                drawRoundRectStroke(p(s, 9f, 3f), p(s, 15f, 12f), 1.2f * s, tint.copy(alpha = 0.38f), thin)
                drawRoundRectStroke(p(s, 12f, 5f), p(s, 18f, 14f), 1.2f * s, tint.copy(alpha = 0.66f), thin)
                drawRoundRectStroke(p(s, 15f, 7f), p(s, 21f, 16f), 1.2f * s, tint, thin)
                // arrow left of the stack: stem + head
                drawLineStroke(p(s, 10f, 19f), p(s, 3f, 19f), tint, stroke)
                drawLineStroke(p(s, 3f, 19f), p(s, 6.5f, 15.5f), tint, stroke)
                drawLineStroke(p(s, 3f, 19f), p(s, 6.5f, 22.5f), tint, stroke)
            }
            OwnTVIcon.PAGE_TOWARD_LAST -> {
                // Mirror of the branch above: the pages step 3 units left instead, the opaque page
                // is leftmost, and the arrow points right from x 14 to x 21.
                val thin = Stroke(1.6f * s, 0f, StrokeCap.Round, StrokeJoin.Round)
                drawRoundRectStroke(p(s, 9f, 3f), p(s, 15f, 12f), 1.2f * s, tint.copy(alpha = 0.38f), thin)
                drawRoundRectStroke(p(s, 6f, 5f), p(s, 12f, 14f), 1.2f * s, tint.copy(alpha = 0.66f), thin)
                drawRoundRectStroke(p(s, 3f, 7f), p(s, 9f, 16f), 1.2f * s, tint, thin)
                // arrow right of the stack: stem + head
                drawLineStroke(p(s, 14f, 19f), p(s, 21f, 19f), tint, stroke)
                drawLineStroke(p(s, 21f, 19f), p(s, 17.5f, 15.5f), tint, stroke)
                drawLineStroke(p(s, 21f, 19f), p(s, 17.5f, 22.5f), tint, stroke)
            }

            // music note
            OwnTVIcon.AUDIO -> {
                // drawCircle without a style fills, giving a solid note head of radius 3. Its
                // right edge at x 11.5 is where the stem starts.
                drawCircle(tint, 3f * s, p(s, 8.5f, 17.5f))
                drawLineStroke(p(s, 11.5f, 17.5f), p(s, 11.5f, 5f), tint, stroke)
                drawLineStroke(p(s, 11.5f, 5f), p(s, 16.5f, 7f), tint, stroke)
                drawLineStroke(p(s, 11.5f, 8.5f), p(s, 16.5f, 10.5f), tint, stroke)
            }
            // arrow left
            OwnTVIcon.BACK -> {
                drawLineStroke(p(s, 20f, 12f), p(s, 4f, 12f), tint, stroke)
                drawLineStroke(p(s, 4f, 12f), p(s, 10f, 6f), tint, stroke)
                drawLineStroke(p(s, 4f, 12f), p(s, 10f, 18f), tint, stroke)
            }
            // screen with antenna, circular arrow and play triangle
            OwnTVIcon.CATCHUP -> {
                // The arc's 8.6-unit box centres it at (12, 13.4) with radius 4.3. Starting at -30
                // and sweeping 285 degrees clockwise leaves a 75-degree gap. The lef triangle is a
                // filled arrowhead and rig a filled play triangle inside the ring.
                val thin = Stroke(1.7f * s, 0f, StrokeCap.Round, StrokeJoin.Round)
                drawRoundRectStroke(p(s, 2.2f, 6.4f), p(s, 21.8f, 20.2f), 3f * s, tint, thin)
                drawLineStroke(p(s, 12.6f, 6.4f), p(s, 16.2f, 2.8f), tint, thin)
                drawArc(
                    tint, startAngle = -30f, sweepAngle = 285f, useCenter = false,
                    topLeft = p(s, 7.7f, 9.1f), size = Size(8.6f * s, 8.6f * s), style = thin,
                )
                val lef = Path().apply {
                    moveTo(p(s, 12.72f, 8.75f).x, p(s, 12.72f, 8.75f).y)
                    lineTo(p(s, 10.79f, 10.82f).x, p(s, 10.79f, 10.82f).y)
                    lineTo(p(s, 10.02f, 7.93f).x, p(s, 10.02f, 7.93f).y)
                    close()
                }
                drawPath(lef, tint, style = Fill)
                val rig = Path().apply {
                    moveTo(p(s, 10.6f, 11.4f).x, p(s, 10.6f, 11.4f).y)
                    lineTo(p(s, 13.7f, 13.4f).x, p(s, 13.7f, 13.4f).y)
                    lineTo(p(s, 10.6f, 15.4f).x, p(s, 10.6f, 15.4f).y)
                    close()
                }
                drawPath(rig, tint, style = Fill)
            }
            // speaker + one sound wave
            OwnTVIcon.VOLUME_LOW -> {
                // Six points trace a 4-by-6 unit box from x 3 to 7, then a cone that widens to y
                // 5..19 at x 11. The shape is filled, and the mute branch passes the identical
                // points.
                drawPath(speaker(p(s, 3f, 9f), p(s, 7f, 9f), p(s, 11f, 5f), p(s, 11f, 19f), p(s, 7f, 15f), p(s, 3f, 15f)), tint, style = Fill)
                // A 5 by 7 unit box makes the wave an elliptical segment centred at (14, 12). It
                // spans 52 degrees either side of 3 o'clock.
                drawArc(
                    tint,
                    startAngle = -52f,
                    sweepAngle = 104f,
                    useCenter = false,
                    topLeft = p(s, 11.5f, 8.5f),
                    size = Size(5f * s, 7f * s),
                    style = stroke,
                )
            }
            // speaker + cross
            OwnTVIcon.VOLUME_MUTE -> {
                drawPath(speaker(p(s, 3f, 9f), p(s, 7f, 9f), p(s, 11f, 5f), p(s, 11f, 19f), p(s, 7f, 15f), p(s, 3f, 15f)), tint, style = Fill)
                drawLineStroke(p(s, 14f, 9f), p(s, 20f, 15f), tint, stroke)
                drawLineStroke(p(s, 20f, 9f), p(s, 14f, 15f), tint, stroke)
            }
            // frame with opposite corner marks
            OwnTVIcon.ASPECT -> {
                drawRoundRectStroke(p(s, 3f, 5f), p(s, 21f, 19f), 2.5f * s, tint, stroke)
                drawLineStroke(p(s, 7f, 11f), p(s, 7f, 9f), tint, stroke)
                drawLineStroke(p(s, 7f, 9f), p(s, 9f, 9f), tint, stroke)
                drawLineStroke(p(s, 17f, 13f), p(s, 17f, 15f), tint, stroke)
                drawLineStroke(p(s, 17f, 15f), p(s, 15f, 15f), tint, stroke)
            }
            // frame with sun and mountains
            OwnTVIcon.IMAGE -> {
                drawRoundRectStroke(p(s, 3f, 5f), p(s, 21f, 19f), 2f * s, tint, stroke)
                drawCircle(tint, 1.2f * s, p(s, 8f, 10f), style = Fill)
                drawLineStroke(p(s, 4.5f, 18f), p(s, 9.5f, 12f), tint, stroke)
                drawLineStroke(p(s, 9.5f, 12f), p(s, 13f, 15f), tint, stroke)
                drawLineStroke(p(s, 13f, 15f), p(s, 16f, 11f), tint, stroke)
                drawLineStroke(p(s, 16f, 11f), p(s, 19.5f, 18f), tint, stroke)
            }
            // frame with a filled box in the bottom-right
            OwnTVIcon.PIP -> {
                drawRoundRectStroke(p(s, 3f, 5f), p(s, 21f, 19f), 2.5f * s, tint, stroke)
                // drawRect fills by default. The box runs from (12.5, 12) to (19, 17), two units
                // inside the frame's bottom-right corner at (21, 19).
                drawRect(tint, p(s, 12.5f, 12f), Size(6.5f * s, 5f * s))
            }
            // two opposite arrows
            OwnTVIcon.SWAP -> {
                drawLineStroke(p(s, 4f, 9f), p(s, 18f, 9f), tint, stroke)
                drawLineStroke(p(s, 18f, 9f), p(s, 15f, 6.5f), tint, stroke)
                drawLineStroke(p(s, 18f, 9f), p(s, 15f, 11.5f), tint, stroke)
                drawLineStroke(p(s, 6f, 15f), p(s, 20f, 15f), tint, stroke)
                drawLineStroke(p(s, 6f, 15f), p(s, 9f, 12.5f), tint, stroke)
                drawLineStroke(p(s, 6f, 15f), p(s, 9f, 17.5f), tint, stroke)
            }
            // gear: two rings + eight teeth
            OwnTVIcon.GEAR -> {
                // An outer ring of radius 6.5 and a hub of radius 2.7. The eight teeth run
                // radially from about 6.5 to 9.5 units from the centre: straight ones at the four
                // axes and diagonal ones at 45 degrees.
                drawCircleStroke(p(s, 12f, 12f), 6.5f * s, tint, stroke)
                drawCircleStroke(p(s, 12f, 12f), 2.7f * s, tint, stroke)
                drawLineStroke(p(s, 12f, 2.5f), p(s, 12f, 5.5f), tint, stroke)
                drawLineStroke(p(s, 12f, 18.5f), p(s, 12f, 21.5f), tint, stroke)
                drawLineStroke(p(s, 2.5f, 12f), p(s, 5.5f, 12f), tint, stroke)
                drawLineStroke(p(s, 18.5f, 12f), p(s, 21.5f, 12f), tint, stroke)
                drawLineStroke(p(s, 5.3f, 5.3f), p(s, 7.3f, 7.3f), tint, stroke)
                drawLineStroke(p(s, 16.7f, 16.7f), p(s, 18.7f, 18.7f), tint, stroke)
                drawLineStroke(p(s, 18.7f, 5.3f), p(s, 16.7f, 7.3f), tint, stroke)
                drawLineStroke(p(s, 7.3f, 16.7f), p(s, 5.3f, 18.7f), tint, stroke)
            }
            // partly cloudy: small sun with rays + cloud outline
            OwnTVIcon.WEATHER -> {
                // The sun is a ring of radius 2.8 at (8.2, 7.2) with four rays on its top and left
                // only; the cloud sits below and to the right.
                val thin = Stroke(1.7f * s, 0f, StrokeCap.Round, StrokeJoin.Round)
                drawCircleStroke(p(s, 8.2f, 7.2f), 2.8f * s, tint, thin)
                drawLineStroke(p(s, 8.2f, 2f), p(s, 8.2f, 3.3f), tint, thin)
                drawLineStroke(p(s, 2.9f, 7.2f), p(s, 4.2f, 7.2f), tint, thin)
                drawLineStroke(p(s, 4.5f, 3.5f), p(s, 5.4f, 4.4f), tint, thin)
                drawLineStroke(p(s, 11.9f, 3.5f), p(s, 11f, 4.4f), tint, thin)
                // The cloud's flat base at y 20. The next arc is centred at (17, 16.8) with radius
                // 3.2 and starts at 90 degrees (6 o'clock), which is (17, 20), the right end of
                // this line.
                drawLineStroke(p(s, 8.5f, 20f), p(s, 17f, 20f), tint, thin)
                drawArc(
                    tint,
                    startAngle = 90f,
                    sweepAngle = -180f,
                    useCenter = false,
                    topLeft = p(s, 13.8f, 13.6f),
                    size = Size(6.4f * s, 6.4f * s),
                    style = thin,
                )
                // cloud arcs approximated with arc strokes
                drawArc(
                    tint,
                    startAngle = -28.4f,
                    sweepAngle = -138.6f,
                    useCenter = false,
                    topLeft = p(s, 7.98f, 11.08f),
                    size = Size(9.6f * s, 9.6f * s),
                    style = thin,
                )
                drawArc(
                    tint,
                    startAngle = -79.4f,
                    sweepAngle = -150f,
                    useCenter = false,
                    topLeft = p(s, 4.9f, 14.75f),
                    size = Size(5.4f * s, 5.4f * s),
                    style = thin,
                )
            }
            // globe
            OwnTVIcon.NETWORK -> {
                // The globe ring has radius 9, and the two latitude lines sit 3 units above and
                // below the centre.
                val thin = Stroke(1.7f * s, 0f, StrokeCap.Round, StrokeJoin.Round)
                drawCircleStroke(p(s, 12f, 12f), 9f * s, tint, thin)
                drawLineStroke(p(s, 3.3f, 9f), p(s, 20.7f, 9f), tint, thin)
                drawLineStroke(p(s, 3.3f, 15f), p(s, 20.7f, 15f), tint, thin)
                // Two cubic curves run from the pole at (12, 3) to (12, 21) and back, bulging to x
                // 9 and x 15. Stroked, they form a lens-shaped meridian.
                val meridian = Path().apply {
                    moveTo(p(s, 12f, 3f).x, p(s, 12f, 3f).y)
                    cubicTo(p(s, 9f, 7f).x, p(s, 9f, 7f).y, p(s, 9f, 17f).x, p(s, 9f, 17f).y, p(s, 12f, 21f).x, p(s, 12f, 21f).y)
                    cubicTo(p(s, 15f, 17f).x, p(s, 15f, 17f).y, p(s, 15f, 7f).x, p(s, 15f, 7f).y, p(s, 12f, 3f).x, p(s, 12f, 3f).y)
                }
                drawPath(meridian, tint, style = thin)
            }
            // letters "Aa": a tall A and a short a
            OwnTVIcon.TEXT_SIZE -> {
                // A tall A with its apex at (7, 5), base at y 19 and crossbar at y 14.6, followed
                // by a shorter a with its apex at (17.7, 11) and crossbar at y 16.2.
                drawLineStroke(p(s, 2f, 19f), p(s, 7f, 5f), tint, stroke)
                drawLineStroke(p(s, 7f, 5f), p(s, 12f, 19f), tint, stroke)
                drawLineStroke(p(s, 3.7f, 14.6f), p(s, 10.3f, 14.6f), tint, stroke)
                drawLineStroke(p(s, 14.5f, 19f), p(s, 17.7f, 11f), tint, stroke)
                drawLineStroke(p(s, 17.7f, 11f), p(s, 21f, 19f), tint, stroke)
                drawLineStroke(p(s, 15.6f, 16.2f), p(s, 19.8f, 16.2f), tint, stroke)
            }
            // archive box
            OwnTVIcon.BACKUP -> {
                // A lid 4.5 units tall sits on a narrower box. Both share the edge at y 8.5, and a
                // short slot line is drawn at y 12.6.
                drawRoundRectStroke(p(s, 3f, 4f), p(s, 21f, 8.5f), 1.5f * s, tint, stroke)
                drawRoundRectStroke(p(s, 5f, 8.5f), p(s, 19f, 20.8f), 1.8f * s, tint, stroke)
                drawLineStroke(p(s, 9.8f, 12.6f), p(s, 14.2f, 12.6f), tint, stroke)
            }
            // crescent moon: disc minus an offset disc
            OwnTVIcon.BEDTIME -> {
                // The disc has radius 8.5 at (12, 12), and the bite has radius 6.75 centred at
                // (16.25, 7.75). Difference keeps the disc area outside the bite, and stroking the
                // result outlines the crescent. Both paths and the combined one are rebuilt on
                // every draw.
                val disc = Path().apply { addOval(Rect(p(s, 3.5f, 3.5f), p(s, 20.5f, 20.5f))) }
                val bite = Path().apply { addOval(Rect(p(s, 9.5f, 1f), p(s, 23f, 14.5f))) }
                drawPath(Path.combine(PathOperation.Difference, disc, bite), tint, style = stroke)
            }
            // upload: stem + arrow head + base
            OwnTVIcon.SEND -> {
                // The stem and a two-stroke head share the tip at (12, 3); the base line spans x 5
                // to 19 at y 20.
                drawLineStroke(p(s, 12f, 3f), p(s, 12f, 15f), tint, stroke)
                drawLineStroke(p(s, 7f, 8f), p(s, 12f, 3f), tint, stroke)
                drawLineStroke(p(s, 17f, 8f), p(s, 12f, 3f), tint, stroke)
                drawLineStroke(p(s, 5f, 20f), p(s, 19f, 20f), tint, stroke)
            }
            // power: vertical stem + open ring
            OwnTVIcon.POWER -> {
                // The stem runs from y 3 to 11.5. The arc's 15.2-unit box centres the ring at (12,
                // 12.65) with radius 7.6, leaving a gap at the top where the stem passes.
                drawLineStroke(p(s, 12f, 3f), p(s, 12f, 11.5f), tint, stroke)
                drawArc(
                    tint,
                    startAngle = -127.3f,
                    sweepAngle = -285.4f,
                    useCenter = false,
                    topLeft = p(s, 4.4f, 5.05f),
                    size = Size(15.2f * s, 15.2f * s),
                    style = stroke,
                )
            }
            // open circle + speed lines
            OwnTVIcon.MOTION -> {
                // Open ring of radius 8 centred at (13.15, 12.52). The 282.8-degree sweep leaves a
                // 77.2-degree gap on its left side, next to the three speed lines.
                drawArc(
                    tint,
                    startAngle = -117.1f,
                    sweepAngle = 282.8f,
                    useCenter = false,
                    topLeft = p(s, 5.15f, 4.52f),
                    size = Size(16f * s, 16f * s),
                    style = stroke,
                )
                drawLineStroke(p(s, 2.5f, 8.5f), p(s, 7.5f, 8.5f), tint, stroke)
                drawLineStroke(p(s, 1.6f, 12.4f), p(s, 6.6f, 12.4f), tint, stroke)
                drawLineStroke(p(s, 2.8f, 16.3f), p(s, 6.8f, 16.3f), tint, stroke)
            }
            // center disc + inner and outer arc pairs
            OwnTVIcon.GLOW -> {
                // A filled centre disc of radius 3.2, plus two rings of arcs with radius 6 and
                // radius 10.4. Each ring has a left arc and a right arc.
                drawCircle(tint, 3.2f * s, p(s, 12f, 12f))
                drawArc(tint, startAngle = -134.2f, sweepAngle = -91.6f, useCenter = false, topLeft = p(s, 5.89f, 6f), size = Size(12f * s, 12f * s), style = stroke)
                drawArc(tint, startAngle = -45.8f, sweepAngle = 91.6f, useCenter = false, topLeft = p(s, 6.12f, 6f), size = Size(12f * s, 12f * s), style = stroke)
                drawArc(tint, startAngle = -134.6f, sweepAngle = -90.8f, useCenter = false, topLeft = p(s, 1.51f, 1.6f), size = Size(20.8f * s, 20.8f * s), style = stroke)
                drawArc(tint, startAngle = -45.4f, sweepAngle = 90.8f, useCenter = false, topLeft = p(s, 1.69f, 1.6f), size = Size(20.8f * s, 20.8f * s), style = stroke)
            }
            // four tiles
            OwnTVIcon.LIST_GRID -> {
                // Four 7.5 by 6.5 unit tiles with a 3-unit gap between columns (10.5 to 13.5) and
                // between rows.
                drawRoundRectStroke(p(s, 3f, 4f), p(s, 10.5f, 10.5f), 1.5f * s, tint, stroke)
                drawRoundRectStroke(p(s, 13.5f, 4f), p(s, 21f, 10.5f), 1.5f * s, tint, stroke)
                drawRoundRectStroke(p(s, 3f, 13.5f), p(s, 10.5f, 20f), 1.5f * s, tint, stroke)
                drawRoundRectStroke(p(s, 13.5f, 13.5f), p(s, 21f, 20f), 1.5f * s, tint, stroke)
            }
            // globe + meridian + small terminal box
            OwnTVIcon.DNS -> {
                // A smaller globe of radius 7.5 at (10.5, 10.5), with a lens meridian built the
                // same way as in NETWORK. A rounded box from (13.5, 15.5) to (22, 21.5) with a
                // line at y 18.5 overlaps its lower right.
                val thin = Stroke(1.7f * s, 0f, StrokeCap.Round, StrokeJoin.Round)
                drawCircleStroke(p(s, 10.5f, 10.5f), 7.5f * s, tint, thin)
                drawLineStroke(p(s, 3.2f, 8.2f), p(s, 17.8f, 8.2f), tint, thin)
                drawLineStroke(p(s, 3.2f, 12.8f), p(s, 15.6f, 12.8f), tint, thin)
                val meridian = Path().apply {
                    moveTo(p(s, 10.5f, 3f).x, p(s, 10.5f, 3f).y)
                    cubicTo(p(s, 8f, 6.5f).x, p(s, 8f, 6.5f).y, p(s, 8f, 14.5f).x, p(s, 8f, 14.5f).y, p(s, 10.5f, 18f).x, p(s, 10.5f, 18f).y)
                    cubicTo(p(s, 13f, 14.5f).x, p(s, 13f, 14.5f).y, p(s, 13f, 6.5f).x, p(s, 13f, 6.5f).y, p(s, 10.5f, 3f).x, p(s, 10.5f, 3f).y)
                }
                drawPath(meridian, tint, style = thin)
                drawRoundRectStroke(p(s, 13.5f, 15.5f), p(s, 22f, 21.5f), 1.5f * s, tint, thin)
                drawLineStroke(p(s, 15.5f, 18.5f), p(s, 20f, 18.5f), tint, thin)
            }
            // two vertical bars with a double arrow between them
            OwnTVIcon.PANEL_WIDTH -> {
                // Bars at x 4 and x 20 frame a double arrow from x 8 to 16. Each head is two
                // strokes reaching 2.6 units inward and 2.4 units up or down.
                drawLineStroke(p(s, 4f, 5f), p(s, 4f, 19f), tint, stroke)
                drawLineStroke(p(s, 20f, 5f), p(s, 20f, 19f), tint, stroke)
                drawLineStroke(p(s, 8f, 12f), p(s, 16f, 12f), tint, stroke)
                drawLineStroke(p(s, 8f, 12f), p(s, 10.6f, 9.6f), tint, stroke)
                drawLineStroke(p(s, 8f, 12f), p(s, 10.6f, 14.4f), tint, stroke)
                drawLineStroke(p(s, 16f, 12f), p(s, 13.4f, 9.6f), tint, stroke)
                drawLineStroke(p(s, 16f, 12f), p(s, 13.4f, 14.4f), tint, stroke)
            }
            // rounded frame with short highlight marks around it
            OwnTVIcon.FOCUS_HIGHLIGHT -> {
                // A 13 by 10 unit rounded frame surrounded by five short marks, one on the left
                // and the rest at the corners and top.
                drawRoundRectStroke(p(s, 5.5f, 7f), p(s, 18.5f, 17f), 3f * s, tint, stroke)
                drawLineStroke(p(s, 3f, 10.5f), p(s, 3f, 13.5f), tint, stroke)
                drawLineStroke(p(s, 12f, 3.4f), p(s, 12f, 5.2f), tint, stroke)
                drawLineStroke(p(s, 5.6f, 5.2f), p(s, 6.9f, 6.4f), tint, stroke)
                drawLineStroke(p(s, 18.4f, 5.2f), p(s, 17.1f, 6.4f), tint, stroke)
                drawLineStroke(p(s, 2.4f, 17.6f), p(s, 3.6f, 18.8f), tint, stroke)
            }
            // frame with two chevrons and a bar
            OwnTVIcon.CH_NAV -> {
                // Inside the frame are two right-pointing chevrons, each 3 units wide, followed by
                // a vertical bar at x 18.6.
                drawRoundRectStroke(p(s, 3f, 5f), p(s, 21f, 19f), 2.5f * s, tint, stroke)
                drawLineStroke(p(s, 8f, 10f), p(s, 11f, 12f), tint, stroke)
                drawLineStroke(p(s, 11f, 12f), p(s, 8f, 14f), tint, stroke)
                drawLineStroke(p(s, 13f, 10f), p(s, 16f, 12f), tint, stroke)
                drawLineStroke(p(s, 16f, 12f), p(s, 13f, 14f), tint, stroke)
                drawLineStroke(p(s, 18.6f, 9.5f), p(s, 18.6f, 14.5f), tint, stroke)
            }
            // play triangle + bar + arc
            OwnTVIcon.AUTOPLAY_NEXT -> {
                // The triangle helper takes points already converted by p; its tip at (12, 12) is
                // followed by a bar 2 units wide spanning y 6 to 18. The arc is centred at (18, 9)
                // with radius 5, so its box reaches x 23.
                drawPath(triangle(p(s, 4f, 6f), p(s, 12f, 12f), p(s, 4f, 18f)), tint, style = Fill)
                drawRect(tint, p(s, 13.4f, 6f), Size(2f * s, 12f * s))
                drawArc(
                    tint,
                    startAngle = -60f,
                    sweepAngle = 150f,
                    useCenter = false,
                    topLeft = p(s, 13f, 4f),
                    size = Size(10f * s, 10f * s),
                    style = stroke,
                )
            }
            // dot inside two arc pairs
            OwnTVIcon.LIVE_DOT -> {
                drawCircle(tint, 3.4f * s, p(s, 12f, 12f))
                // Positional arguments are color, startAngle, sweepAngle, useCenter, topLeft and
                // size. The inner arcs have radius 6.5 and the outer ones radius 10.2, all centred
                // at (12, 12). In each pair the second arc starts 180 degrees after the first
                // (-120 and 60, -125 and 55), so the arcs face each other across the dot.
                drawArc(tint, -120f, 90f, false, p(s, 5.5f, 5.5f), Size(13f * s, 13f * s), style = stroke)
                drawArc(tint, 60f, 90f, false, p(s, 5.5f, 5.5f), Size(13f * s, 13f * s), style = stroke)
                drawArc(tint, -125f, 100f, false, p(s, 1.8f, 1.8f), Size(20.4f * s, 20.4f * s), style = stroke)
                drawArc(tint, 55f, 100f, false, p(s, 1.8f, 1.8f), Size(20.4f * s, 20.4f * s), style = stroke)
            }
            // icons without a glyph here draw nothing
            else -> Unit
        }
    }
}

/**
 * Multiplies both coordinates by the same factor, which keeps the grid's proportions: p(2f, 12f,
 * 5f) is Offset(24, 10).
 */
private fun p(size: Float, x: Float, y: Float) = Offset(x * size, y * size)

/**
 * Expects points already in pixels. close() joins c back to a so the shape can be filled.
 */
private fun triangle(a: Offset, b: Offset, c: Offset) = Path().apply {
    moveTo(a.x, a.y)
    lineTo(b.x, b.y)
    lineTo(c.x, c.y)
    close()
}

/** Speaker body: square + cone polygon. */
private fun speaker(a: Offset, b: Offset, c: Offset, d: Offset, e: Offset, f: Offset) = Path().apply {
    // The points are visited in outline order and close() adds the edge from f back to a. In the
    // volume icons that is (3, 15) to (3, 9), the speaker's left side.
    moveTo(a.x, a.y)
    lineTo(b.x, b.y)
    lineTo(c.x, c.y)
    lineTo(d.x, d.y)
    lineTo(e.x, e.y)
    lineTo(f.x, f.y)
    close()
}

/**
 * Only the width and cap are taken from the Stroke. Join and miter have no effect on a single
 * segment.
 */
private fun DrawScope.drawLineStroke(from: Offset, to: Offset, color: Color, stroke: Stroke) {
    drawLine(color = color, start = from, end = to, strokeWidth = stroke.width, cap = stroke.cap)
}

/**
 * The size comes from the two corners: p(s, 4f, 5f) to p(s, 20f, 19f) gives 16s by 14s. A
 * bottomRight left of or above topLeft gives a negative size. CornerRadius with one argument uses
 * the same x and y radius.
 */
private fun DrawScope.drawRoundRectStroke(topLeft: Offset, bottomRight: Offset, radius: Float, color: Color, stroke: Stroke) {
    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y),
        cornerRadius = CornerRadius(radius),
        style = stroke,
    )
}

/**
 * The radius is expected in pixels; callers pass grid units times s, such as 8f * s.
 */
private fun DrawScope.drawCircleStroke(center: Offset, radius: Float, color: Color, stroke: Stroke) {
    drawCircle(color = color, radius = radius, center = center, style = stroke)
}

/** The glyphs of the app's icon set; the glyph is drawn by [OwnTVIcon]. */
enum class OwnTVIcon {
    /**
     * Each entry is drawn either from stageGlyphPaths or from a branch of the when in the
     * OwnTVIcon composable. An entry in neither falls through to else and draws nothing.
     */
    ADD, ASPECT, AUDIO, AUTOPLAY_NEXT, BACK, BACKUP, BEDTIME, BELL, CALENDAR, CATCHUP, CHECK, CHEVRON,
    CHEVRON_DOWN, CHEVRON_UP, CH_NAV, CLOCK, CLOSE, DELETE, DNS, DOWNLOADS, EPG, EXPAND, EXTERNAL, EYE_OFF,
    FAVORITE, FOCUS_HIGHLIGHT, FOLDER, GEAR, GLOW, GRID, HEADPHONES, HISTORY, HOME, IMAGE, INFO, LANGUAGE,
    LAYERS, LIST, LIST_GRID, LIVE_DOT, LIVE_TV, MENU, MORE, MOTION, MOVE, MOVIES, NETWORK, PAGE_TOWARD_FIRST,
    PAGE_TOWARD_LAST, PALETTE, PANEL_WIDTH, PAUSE, PENCIL, PERSON, PHONE, PIP, PLAY, PLAYLIST, PLAY_CIRCLE,
    POWER, REC, REFRESH, REMOTE_CHANNEL_DOWN, REMOTE_CHANNEL_UP, REWIND, SEARCH, SEEK_BACK, SEEK_FORWARD,
    SEND, SERIES, SETTINGS, SHARE, SKIP_NEXT, SKIP_PREVIOUS, SORT, SPARKLE, SPORTS, STAR, SUN, SWAP,
    TEXT_SIZE, THEME, TILES, TRASH, VIDEO, VOD, VOLUME_HIGH, VOLUME_LOW, VOLUME_MUTE, WARNING, WEATHER, ZOOM
}

/** Placeholder glyph (a ring) for the icons that have no drawing of their own here. */
private const val PLACEHOLDER_GLYPH = "M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z"

/** SVG `d` strings, in the 24-unit canvas, of the icons drawn from a path. */
internal val stageGlyphPaths: Map<OwnTVIcon, String> = listOf(
    OwnTVIcon.BELL, OwnTVIcon.CALENDAR, OwnTVIcon.CHECK, OwnTVIcon.CHEVRON, OwnTVIcon.CHEVRON_DOWN,
    OwnTVIcon.CHEVRON_UP, OwnTVIcon.CLOCK, OwnTVIcon.CLOSE, OwnTVIcon.DELETE, OwnTVIcon.DOWNLOADS,
    OwnTVIcon.EPG, OwnTVIcon.EXPAND, OwnTVIcon.EXTERNAL, OwnTVIcon.EYE_OFF, OwnTVIcon.FAVORITE,
    OwnTVIcon.FOLDER, OwnTVIcon.GRID, OwnTVIcon.HEADPHONES, OwnTVIcon.HISTORY, OwnTVIcon.HOME,
    OwnTVIcon.INFO, OwnTVIcon.LANGUAGE, OwnTVIcon.LAYERS, OwnTVIcon.LIST, OwnTVIcon.LIVE_TV, OwnTVIcon.MORE,
    OwnTVIcon.MOVE, OwnTVIcon.MOVIES, OwnTVIcon.PALETTE, OwnTVIcon.PAUSE, OwnTVIcon.PENCIL, OwnTVIcon.PERSON,
    OwnTVIcon.PHONE, OwnTVIcon.PLAY, OwnTVIcon.PLAY_CIRCLE, OwnTVIcon.REC, OwnTVIcon.REFRESH,
    OwnTVIcon.REWIND, OwnTVIcon.SEARCH, OwnTVIcon.SEEK_BACK, OwnTVIcon.SEEK_FORWARD, OwnTVIcon.SERIES,
    OwnTVIcon.SETTINGS, OwnTVIcon.SKIP_NEXT, OwnTVIcon.SKIP_PREVIOUS, OwnTVIcon.SORT, OwnTVIcon.SPARKLE,
    OwnTVIcon.SPORTS, OwnTVIcon.STAR, OwnTVIcon.SUN, OwnTVIcon.TILES, OwnTVIcon.TRASH, OwnTVIcon.VOD,
    OwnTVIcon.VOLUME_HIGH, OwnTVIcon.WARNING,
).associateWith { PLACEHOLDER_GLYPH }
