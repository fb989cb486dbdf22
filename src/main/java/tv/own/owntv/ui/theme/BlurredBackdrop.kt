package tv.own.owntv.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap

/**
 * The background picture as a frost mip pyramid: [levels] run from the least to the most blurred,
 * all covering the root of [rootSizePx].
 */
data class BlurredBackdrop(
    val levels: List<ImageBitmap>,
    val rootSizePx: Size,
) {
    /**
     * The frames for a blur [strength] from 0 to 1 spread over the pyramid: 0.9 over ten levels is
     * 8.1, so level 8 with level 9 mixed in at 0.1. Null when there are no levels.
     */
    fun frostFor(strength: Float): FrostSelection? {
        if (levels.isEmpty()) return null
        val position = strength.coerceIn(0f, 1f) * levels.lastIndex
        val lower = position.toInt()
        val weight = position - lower
        val upper = if (weight > 0f && lower < levels.lastIndex) levels[lower + 1] else null
        return FrostSelection(levels[lower], upper, if (upper != null) weight else 0f)
    }
}
