/*
 * Produces a list of shrinking sizes for a frost mip chain, and blurs a bitmap in place with
 * repeated sliding-window box blurs. The blur reads all pixels into an array, alternates a
 * horizontal pass into a scratch array with a vertical pass back, then writes the result to the
 * same bitmap.
 */
package tv.own.owntv.ui.theme

import android.graphics.Bitmap
import kotlin.Pair
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Dimensions for the frost mip chain; each level is 0.78 of the previous one, floored at 48x28. */
fun frostMipDimensions(
    baseWidth: Int,
    baseHeight: Int,
    levels: Int = 10,
): List<Pair<Int, Int>> {
    // Levels of zero or less are raised to one, so the list always holds at least the base size.
    val list = ArrayList<Pair<Int, Int>>(levels.coerceAtLeast(1))
    var width = baseWidth.coerceAtLeast(48)
    var height = baseHeight.coerceAtLeast(28)
    repeat(levels.coerceAtLeast(1)) {
        list.add(width to height)
        // Sizes are truncated after scaling, for example 200x100 becomes 156x78 and then 121x60;
        // once a side hits its floor it stays there, so later entries can repeat.
        width = (width * 0.78f).toInt().coerceAtLeast(48)
        height = (height * 0.78f).toInt().coerceAtLeast(28)
    }
    return list
}

/**
 * Blurs [bitmap] in place with three horizontal + vertical box-blur passes and returns it.
 * Edges are clamped and the output is fully opaque.
 */
fun stackBlur(bitmap: Bitmap, radius: Int = 18): Bitmap {
    val r = radius.coerceIn(1, 60)
    val w = bitmap.width
    val h = bitmap.height
    // Bitmaps narrower or shorter than three pixels are returned untouched.
    if (w < 3 || h < 3 || r < 1) return bitmap
    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    val tmp = IntArray(w * h)
    // Window length in samples; the default radius 18 averages 37 pixels.
    val denom = r + r + 1
    // Three box passes approximate a Gaussian blur.
    repeat(3) {
        // Horizontal pass: pixels -> tmp
        for (y in 0 until h) {
            val row = y * w
            var sumR = 0
            var sumG = 0
            var sumB = 0
            // Priming clamps indices to the edge, so near the border the edge pixel is counted
            // several times.
            for (i in -r..r) {
                val c = pixels[row + i.coerceIn(0, w - 1)]
                sumR += c ushr 16 and 0xff
                sumG += c ushr 8 and 0xff
                sumB += c and 0xff
            }
            for (x in 0 until w) {
                // Alpha is forced to 0xff, so any input transparency is discarded.
                tmp[row + x] = (0xff shl 24) or
                    ((sumR / denom).coerceIn(0, 255) shl 16) or
                    ((sumG / denom).coerceIn(0, 255) shl 8) or
                    (sumB / denom).coerceIn(0, 255)
                // The window slides by one, adding the sample entering at x+r+1 and removing the
                // one at x-r, keeping each sum over exactly denom samples.
                val add = pixels[row + minOf(x + r + 1, w - 1)]
                val remove = pixels[row + maxOf(x - r, 0)]
                sumR += (add ushr 16 and 0xff) - (remove ushr 16 and 0xff)
                sumG += (add ushr 8 and 0xff) - (remove ushr 8 and 0xff)
                sumB += (add and 0xff) - (remove and 0xff)
            }
        }
        // Vertical pass: tmp -> pixels
        for (x in 0 until w) {
            var sumR = 0
            var sumG = 0
            var sumB = 0
            for (i in -r..r) {
                val c = tmp[i.coerceIn(0, h - 1) * w + x]
                sumR += c ushr 16 and 0xff
                sumG += c ushr 8 and 0xff
                sumB += c and 0xff
            }
            for (y in 0 until h) {
                pixels[y * w + x] = (0xff shl 24) or
                    ((sumR / denom).coerceIn(0, 255) shl 16) or
                    ((sumG / denom).coerceIn(0, 255) shl 8) or
                    (sumB / denom).coerceIn(0, 255)
                val add = tmp[minOf(y + r + 1, h - 1) * w + x]
                val remove = tmp[maxOf(y - r, 0) * w + x]
                sumR += (add ushr 16 and 0xff) - (remove ushr 16 and 0xff)
                sumG += (add ushr 8 and 0xff) - (remove ushr 8 and 0xff)
                sumB += (add and 0xff) - (remove and 0xff)
            }
        }
    }
    // Writing back needs a mutable bitmap; Android's setPixels throws otherwise.
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    return bitmap
}
