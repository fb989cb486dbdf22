package tv.own.owntv.ui.components

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import java.io.File
import tv.own.owntv.core.theme.BackgroundConfig
import tv.own.owntv.ui.theme.BlurredBackdrop
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.drawBackdropSlice

private const val BG_TAG = "BgImage"

/**
 * The user-chosen app background behind the UI.
 *
 * * `blur > 0` + a [BlurredBackdrop] → the preblurred image via
 *   [drawBackdropSlice];
 * * otherwise → Coil's plain `Crop`-fill decode of the image file.
 *
 * A dim overlay on top honours the theme's Light/Dark mode so text stays
 * readable on a bright picture. A failed image load is only logged.
 */
@Composable
fun BackgroundPicture(
    background: BackgroundConfig,
    blurred: BlurredBackdrop?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on imagePath only, so the request is rebuilt just when the path changes.
    val request = remember(background.imagePath) {
        ImageRequest.Builder(context).data(Uri.fromFile(File(background.imagePath))).build()
    }
    // Null when blurPct is 0 or there is no backdrop, so the plain image is drawn instead; blurPct
    // 40 gives frostFor(0.4f).
    val frost = blurred?.takeIf { background.blurPct > 0 }?.frostFor(background.blurPct / 100f)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The `blurred` null check is repeated so it smart-casts to non-null for
        // drawBackdropSlice.
        if (blurred != null && frost != null) {
            Canvas(Modifier.fillMaxSize()) {
                drawBackdropSlice(blurred, frost, Rect(Offset.Zero, size))
            }
        } else {
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alignment = Alignment.Center,
                onError = { state ->
                    Log.w(BG_TAG, "background image load failed: ${state.result.throwable.message}")
                },
            )
        }
        // Legibility: a dim scrim in the theme mode, scaled by the config's
        // dimPct.
        val dim = background.dimPct / 100f
        // Light mode never drops below 0.55 alpha: dimPct 0 gives 0.55, 50 gives 0.775, and 100
        // gives 1.0.
        val scrim = if (LocalStagePalette.current.isLight) {
            Color(0xFFF4F7F5).copy(alpha = 0.55f + 0.45f * dim)
        } else {
            // In dark mode, dimPct 0 leaves the scrim fully transparent.
            Color(0xFF05080A).copy(alpha = dim)
        }
        // Declared last, so it draws over both image paths.
        Box(Modifier.fillMaxSize().background(scrim))
    }
}
