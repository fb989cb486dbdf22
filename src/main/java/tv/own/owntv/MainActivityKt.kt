package tv.own.owntv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.core.theme.BackgroundConfig
import tv.own.owntv.ui.components.BackgroundPicture
import tv.own.owntv.ui.theme.BlurredBackdrop
import tv.own.owntv.ui.theme.frostMipDimensions
import tv.own.owntv.ui.theme.stackBlur

// --- Hintergrund ---------------------------------------------------------------

private const val BG_TAG = "BgImage"

/**
 * Zeichnet den gewählten Hintergrund — delegiert an [BackgroundPicture] und
 * füllt dabei die ganze Fläche.
 */
@Composable
internal fun BackgroundLayer(background: BackgroundConfig, blurred: BlurredBackdrop?) {
    BackgroundPicture(background, blurred, Modifier.fillMaxSize())
}

/**
 * Bild → gecroppter, gefilterter Backdrop im Hintergrund.
 *
 * [rootSizePx] bestimmt Seitenverhältnis und Zielbreite des Backdrops;
 * [buildFrostPyramid] baut zusätzlich die Frost-Mip-Pyramide. Der gesamte
 * decode→crop→scale→blur-Aufwand liegt auf [Dispatchers.Default].
 * Jeder Fehler wird geloggt und ergibt `null`.
 */
internal suspend fun produceBlurredBackdrop(
    path: String?,
    rootSizePx: Size,
    buildFrostPyramid: Boolean,
): BlurredBackdrop? = withContext(Dispatchers.Default) {
    // Any other throw is logged once below and also yields null.
    runCatching {
        // Root-Fläche; ohne gültige Breite/Höhe kein Backdrop.
        val rootW = rootSizePx.width.takeIf { it > 0f } ?: return@runCatching null
        val rootH = rootSizePx.height.takeIf { it > 0f } ?: return@runCatching null
        val aspect = rootW / rootH
        // OOM-Schutz: bei kleinem Heap niedrigere Obergrenze für die Zielbreite.
        val maxSide = if (Runtime.getRuntime().maxMemory() >= 256 * 1024 * 1024) 448 else 384
        // Quarter of the root width, clamped: 1920 → 480 → 448 (384 on a small heap); 1280 → 320 →
        // raised to 384.
        val target = (rootW / 4f).toInt().coerceIn(384, maxSide)
        // Height follows the root aspect, e.g. 448 at 16:9 → 252; never below 2.
        val targetH = (target / aspect).toInt().coerceAtLeast(2)
        // Shrink-Probe OHNE Pixelalloc: inJustDecodeBounds.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) {
            Log.w(BG_TAG, "blur: bounds decode failed for $path")
            return@runCatching null
        }
        // inSampleSize: schon beim Dekodieren grob auf die Zielbreite verkleinern.
        val sample = maxOf(1, probe.outWidth / target)
        val src = BitmapFactory.decodeFile(
            path,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: run {
            Log.w(BG_TAG, "blur: decodeFile returned null for $path")
            return@runCatching null
        }
        try {
            val la = src.width.toFloat() / src.height
            // Center-Crop auf Root-Seitenverhältnis, damit das Scrim die ganze Fläche füllt.
            val cropped = if (abs(la - aspect) > 0.02f) {
                val cw: Int
                val ch: Int
                // A wider source keeps its full height and trims the width, e.g. 4000×2000 at 16:9
                // → 3555 wide, x = 222.
                if (la > aspect) {
                    ch = src.height
                    cw = (ch * aspect).toInt()
                } else {
                    cw = src.width
                    ch = (cw / aspect).toInt()
                }
                val x = ((src.width - cw) / 2).coerceAtLeast(0)
                val y = ((src.height - ch) / 2).coerceAtLeast(0)
                // Each side is at least 2 so a degenerate aspect never yields an empty bitmap.
                val c = Bitmap.createBitmap(src, x, y, cw.coerceAtLeast(2), ch.coerceAtLeast(2))
                // createBitmap can hand back the source itself; recycle it only when a new bitmap
                // came back.
                if (c !== src) src.recycle()
                c
            } else {
                src
            }
            // Scrim: Kontrast leicht Richtung Mittelgrau senken + Sättigung anziehen,
            // dann direkt auf die Zielgröße skalieren.
            val scrim = ColorMatrix(
                floatArrayOf(
                    0.82f, 0f, 0f, 0f, (1f - 0.82f) * 255f * 0.5f,
                    0f, 0.82f, 0f, 0f, (1f - 0.82f) * 255f * 0.5f,
                    0f, 0f, 0.82f, 0f, (1f - 0.82f) * 255f * 0.5f,
                    0f, 0f, 0f, 1f, 0f,
                )
            ).apply { postConcat(ColorMatrix().also { it.setSaturation(1.06f) }) }
            // Gefiltert auf die exakte Zielgröße skalieren.
            val scrimOut = Bitmap.createBitmap(target, targetH, Bitmap.Config.ARGB_8888)
            val scrimCanvas = Canvas(scrimOut)
            val scrimPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
                // Scale 0.82 plus offset 22.95 keeps mid grey fixed (127.5·0.82 + 22.95 = 127.5)
                // and pulls the extremes toward it: 255 → 232, 0 → 23.
                colorFilter = ColorMatrixColorFilter(scrim)
            }
            scrimCanvas.drawBitmap(cropped, null, Rect(0, 0, target, targetH), scrimPaint)
            // From here the only live bitmap is scrimOut, owned by the pyramid or recycled below.
            cropped.recycle()
            val pyramid = if (buildFrostPyramid) {
                buildFrostMipPyramid(scrimOut)
            } else {
                // Without a pyramid the backdrop carries no levels.
                scrimOut.recycle()
                emptyList()
            }
            BlurredBackdrop(pyramid, rootSizePx)
        } catch (t: Throwable) {
            // Fehler beim Croppen/Skalieren/Blurren: Quelle freigeben, kein Backdrop.
            Log.w(BG_TAG, "blur: crop/scale/blur threw ${t.javaClass.simpleName}: ${t.message}")
            src.recycle()
            null
        }
    }
        .onFailure { Log.w(BG_TAG, "blur: produceState failed: ${it.javaClass.simpleName}: ${it.message}") }
        .getOrNull()
}

/** Frost-Mip-Pyramide (Stufen laut [frostMipDimensions]):
 *  Level 0 = Basis mit Radius 4 geblurrt, jedes weitere Level wird aus dem
 *  vorigen auf die nächste Dimension skaliert und mit Radius 2 geblurrt. */
private fun buildFrostMipPyramid(base: Bitmap): List<ImageBitmap> {
    val out = ArrayList<ImageBitmap>(10)
    val dims = frostMipDimensions(base.width, base.height)
    var current = stackBlur(base, 4)
    dims.forEachIndexed { i, _ ->
        out += current.asImageBitmap()
        // The last dimension only gets added; it has no next level to scale to.
        if (i < dims.lastIndex) {
            val (w, h) = dims[i + 1]
            // Each level scales the already blurred previous level, so the blur builds up level by
            // level.
            val down = Bitmap.createScaledBitmap(current, w, h, /* filter = */ true)
            current = stackBlur(down, 2)
        }
    }
    return out
}
