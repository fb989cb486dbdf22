package tv.own.owntv.core.brand

/**
 * The PixelMark: a rounded square body of dots with a triangle inside and
 * three dots on each side rim.  A power mark sits in the top-right corner.
 *
 * All coordinates are expressed in a 100×100 grid.
 */
object PixelMark {

    /** Body color (#F5EDDA). */
    const val BODY: Long = 0xFFF5EDDAL

    /** Side-dot color (#CBB795). */
    const val SIDE: Long = 0xFFCBB795L

    /** Power mark color (#E24B36). */
    const val POWER: Long = 0xFFE24B36L

    /** Position and radius of the power mark. */
    const val POWER_X = 76.0f
    const val POWER_Y = 24.0f
    const val POWER_RADIUS = 4.2f

    /** Dot radius in grid units. */
    const val DOT_RADIUS = 2.1f

    /** Color kind of a single grid dot. */
    enum class Kind { BODY, TRIANGLE, SIDE }

    data class Dot(val x: Float, val y: Float, val kind: Kind)

    /** Pre-computed dot grid (filtered to the rounded-rect interior + accents). */
    val dots: List<Dot> by lazy { buildList {
        // 4.5 is exact in float, so 14 + 16 × 4.5 reaches 86 exactly, giving 17 dots per row and
        // column.
        val step = 4.5f
        // Rounded square body: grid from 14..86 step 4.5, leaving out the area around the power mark
        var y = 14f
        while (y <= 86f) {
            var x = 14f
            while (x <= 86f) {
                // Drops dots within √40 ≈ 6.3 units of (76,24). These literals duplicate
                // POWER_X/POWER_Y, so changing either constant does not move the gap.
                if (inRoundRect(x, y) && ((x - 76f) * (x - 76f)) + ((y - 24f) * (y - 24f)) >= 40f) {
                    val kind = if (inTriangle(x, y)) Kind.TRIANGLE else Kind.BODY
                    add(Dot(x, y, kind))
                }
                x += step
            }
            y += step
        }
        // Side rims (three dots each side, x = 5 / 95).
        val sideRows = listOf(45.5f, 50f, 54.5f)
        for (sideX in listOf(5f, 95f)) {
            // Added without the rounded-rect test, because x = 5 and x = 95 lie outside it.
            for (sy in sideRows) add(Dot(sideX, sy, Kind.SIDE))
        }
    } }

    private fun inRoundRect(x: Float, y: Float): Boolean {
        val left = 10f
        val top = 12f
        val right = 90f
        val bottom = 88f
        val cornerR = 18f
        if (x < left || x > right || y < top || y > bottom) return false
        // Clamps to the inner rect. The point is inside if it lies within cornerR of that rect,
        // e.g. (10,12) → (28,30) gives 648 > 324, so it is excluded.
        val cx = x.coerceIn(left + cornerR, right - cornerR)
        val cy = y.coerceIn(top + cornerR, bottom - cornerR)
        val dx = x - cx
        val dy = y - cy
        return dx * dx + dy * dy <= cornerR * cornerR
    }

    // Triangle with its apex pointing right, vertices (38,30), (38,70), (72,50).
    private fun sign(px: Float, py: Float, qx: Float, qy: Float, rx: Float, ry: Float): Float =
        (px - rx) * (qy - ry) - (qx - rx) * (py - ry)

    private fun inTriangle(x: Float, y: Float): Boolean {
        val x1 = 38f; val y1 = 30f
        val x2 = 38f; val y2 = 70f
        val x3 = 72f; val y3 = 50f
        val d1 = sign(x, y, x1, y1, x2, y2)
        val d2 = sign(x, y, x2, y2, x3, y3)
        val d3 = sign(x, y, x3, y3, x1, y1)
        val hasNeg = (d1 < 0f) || (d2 < 0f) || (d3 < 0f)
        val hasPos = (d1 > 0f) || (d2 > 0f) || (d3 > 0f)
        // Inside when the signs do not disagree. A zero sign (a point on an edge) counts as
        // inside.
        return !(hasNeg && hasPos)
    }
}
