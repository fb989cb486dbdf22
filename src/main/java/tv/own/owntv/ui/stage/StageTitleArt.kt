package tv.own.owntv.ui.stage

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors

/**
 * The title's logo art.
 *
 * On a light stage the image is decoded in software and re-inked with the stage's text colour by
 * [LightArt.inkOnClear] off the main thread; the result is cached per URL in [LightArt] and shown
 * in place of the loaded image. On a dark stage the image is shown as loaded.
 *
 * [onFailed] is called when the image fails to load.
 */
@Composable
fun StageTitleArt(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.CenterStart,
    onFailed: () -> Unit,
) {
    val palette = LocalStagePalette.current
    val light = palette.isLight
    // The ink colour is read during composition, and each launched job keeps that value.
    val ink = StageColors.Text.toArgb()
    // Keyed on url and light so a new URL or a stage switch starts over. It is seeded from the
    // cache, so art already inked shows at once without another load.
    var inked by remember(url, light) {
        mutableStateOf(if (light) LightArt.cache[url] else null)
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Hardware bitmaps cannot be read back, so a light stage asks for a software decode. The
    // model is remembered so it stays the same object across recompositions.
    val model = remember(url, light) {
        if (light) {
            ImageRequest.Builder(context).data(url).allowHardware(false).build()
        } else {
            url
        }
    }
    inked?.let {
        Image(
            bitmap = it,
            contentDescription = contentDescription,
            modifier = modifier,
            alignment = alignment,
            contentScale = ContentScale.Fit,
        )
        // Once inked art exists, AsyncImage leaves the composition and its callbacks stop.
        return
    }
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        onState = { state ->
            if (state is AsyncImagePainter.State.Error) {
                onFailed()
            } else if (state is AsyncImagePainter.State.Success && light) {
                // Reading the pixels works here because a light stage decodes in software.
                val source = state.result.image.toBitmap()
                scope.launch {
                    // Inking runs off the main thread; only the result is stored and put in state.
                    val result = withContext(Dispatchers.Default) {
                        LightArt.inkOnClear(source, ink)
                    }
                    // A null result caches nothing, so the image stays as loaded and the next
                    // composition for this URL loads it again.
                    if (result != null) {
                        LightArt.cache[url] = result
                        inked = result
                    }
                }
            }
        },
        alignment = alignment,
        contentScale = ContentScale.Fit,
    )
}
