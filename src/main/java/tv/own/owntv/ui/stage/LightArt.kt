package tv.own.owntv.ui.stage

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Title logos re-inked for the white stage, kept per URL. */
internal object LightArt {
    val cache = mutableMapOf<String, ImageBitmap>()

    /**
     * Paints every pixel of [source] in [ink], keeping the pixel's own alpha, so light logo art drawn
     * on a clear background reads on the white stage. Null when the art has no transparent pixel
     * (a picture, not art on clear): that is shown as it is.
     */
    fun inkOnClear(source: Bitmap, ink: Int): ImageBitmap? {
        val w = source.width
        val h = source.height
        if (w <= 0 || h <= 0) return null
        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)
        if (pixels.none { it ushr 24 < 255 }) return null
        val rgb = ink and 0xFFFFFF
        val inkAlpha = ink ushr 24
        for (i in pixels.indices) {
            val alpha = (pixels[i] ushr 24) * inkAlpha / 255
            pixels[i] = (alpha shl 24) or rgb
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
}
