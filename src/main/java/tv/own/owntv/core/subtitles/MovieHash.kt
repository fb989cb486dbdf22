package tv.own.owntv.core.subtitles

import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import tv.own.owntv.core.storage.MediaTarget

/**
 * Movie hash: the size plus the first and last 64 KiB summed as
 * little-endian u64s, as 16 hex digits. Files smaller than one chunk, or
 * whose stream cannot be read or skipped far enough, have no hash.
 */
object MovieHash {

    private const val CHUNK = 64 * 1024

    fun compute(target: MediaTarget?): String? =
        target?.let { compute(it.length()) { it.openInput() } }

    fun compute(length: Long, open: () -> InputStream): String? {
        if (length < CHUNK) return null
        return runCatching {
            open().use { input ->
                var hash = length
                // Sums wrap modulo 2^64, and %016x prints negatives as unsigned.
                hash += sumChunk(input)
                // Skips to the last chunk. Under two chunks nothing is skipped, so the next read
                // hits the end and yields null.
                var toSkip = length - CHUNK - CHUNK
                while (toSkip > 0) {
                    val skipped = input.skip(toSkip)
                    // A skip of zero may make no progress, so give up instead of looping.
                    if (skipped <= 0) return null
                    toSkip -= skipped
                }
                hash += sumChunk(input)
                "%016x".format(Locale.ROOT, hash)
            }
        }.getOrNull()
    }

    private fun sumChunk(input: InputStream): Long {
        val data = ByteArray(CHUNK)
        var filled = 0
        while (filled < CHUNK) {
            val n = input.read(data, filled, CHUNK - filled)
            // The stream ended before its stated length, which gives null.
            if (n < 0) throw EOFException()
            filled += n
        }
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var sum = 0L
        repeat(CHUNK / 8) { sum += buffer.getLong() }
        return sum
    }
}
