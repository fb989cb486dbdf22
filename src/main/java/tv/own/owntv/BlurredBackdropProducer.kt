package tv.own.owntv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size

import tv.own.owntv.ui.theme.BlurredBackdrop

/** Produces the blurred backdrop once the root has a measured size; null when no backdrop is needed. */
internal suspend fun ProduceStateScope<BlurredBackdrop?>.produceBlurredBackdropState(
    needsBackdropAssets: Boolean,
    supportsFrostPyramid: Boolean,
    rootSizePx: MutableState<Size>,
    bgImagePath: State<String>,
) {
    // A width or height of zero or less means the root has not been measured yet.
    value = if (
        !needsBackdropAssets ||
        rootSizePx.value.width <= 0f || rootSizePx.value.height <= 0f
    ) {
        null
    } else {
        // Path and size are read once, at the moment this runs.
        produceBlurredBackdrop(bgImagePath.value, rootSizePx.value, supportsFrostPyramid)
    }
}
