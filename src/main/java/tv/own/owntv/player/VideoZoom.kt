package tv.own.owntv.player

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * Each side is enlarged by 20%, so a 1000 dp wide fit becomes 1200 dp and the overflow is cropped.
 */
private const val ZOOM_CROP_FACTOR = 1.2f

/**
 * Sizes the player according to the configured [ZoomMode] and the video's aspect ratio.
 *
 * If `aspect` is `null` or not positive, the modifier simply fills the available space.
 *
 * `videoSize` is the video's `(width, height)` in pixels, used by [ZoomMode.ORIGINAL]
 * to render 1:1. If it's `null` we fall back to plain aspect-ratio sizing.
 */
@Composable
fun Modifier.videoZoom(
    zoom: ZoomMode,
    aspect: Float?,
    videoSize: Pair<Int, Int>?,
    maxWidth: Dp,
    maxHeight: Dp,
): Modifier {
    // A null, zero or negative aspect fills the container whatever the zoom mode.
    val safeAspect = aspect?.takeIf { it > 0f } ?: return fillMaxSize()
    val containerAspect = maxWidth / maxHeight

    return when (zoom) {
        ZoomMode.STRETCH -> fillMaxSize()

        ZoomMode.ORIGINAL -> {
            if (videoSize != null && videoSize.first > 0 && videoSize.second > 0) {
                val density = LocalDensity.current
                // requiredSize ignores incoming constraints, so one video pixel maps to one screen
                // pixel even if that overflows the container.
                requiredSize(
                    width = with(density) { videoSize.first.toDp() },
                    height = with(density) { videoSize.second.toDp() },
                )
            } else {
                aspectRatio(safeAspect)
            }
        }

        ZoomMode.FILL -> {
            // Size the video to fit the container, then enlarge it by the crop factor
            // so it is drawn bigger than the container's bounds.
            val coverW = if (safeAspect >= containerAspect) maxWidth else maxHeight * safeAspect
            val coverH = if (safeAspect >= containerAspect) maxWidth / safeAspect else maxHeight
            requiredWidth(coverW * ZOOM_CROP_FACTOR)
                .requiredHeight(coverH * ZOOM_CROP_FACTOR)
        }

        else -> {
            val target = when (zoom) {
                ZoomMode.FORCE_16_9 -> 16f / 9f
                ZoomMode.FORCE_4_3 -> 4f / 3f
                else -> safeAspect
            }
            // A target wider than the container is width-bound: 16:9 in a 4:3 box gives full width
            // with bars above and below.
            if (target >= containerAspect) {
                width(maxWidth).height(maxWidth / target)
            } else {
                height(maxHeight).width(maxHeight * target)
            }
        }
    }
}
