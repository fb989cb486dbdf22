/*
 * Checks that MovieHash.compute adds the size to little-endian words from the first and last 64
 * KiB chunks, and that input shorter than one chunk gives null.
 */
package tv.own.owntv.core.subtitles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MovieHashTest {
    @Test
    fun sizePlusFirstAndLastChunksAsLittleEndianWordsElseNone() {
        val chunk = 64 * 1024
        val bytes = ByteArray(3 * chunk).also {
            it[0] = 1 // first chunk's first word: 1
            it[2 * chunk + 1] = 1 // last chunk's first word: 256
        }
        // Expected value: a size of 196,608, plus 1 from the first chunk, plus 256 from the last
        // chunk, printed as 16 hex digits.
        assertEquals("%016x".format(3L * chunk + 1 + 256), MovieHash.compute(bytes.size.toLong()) { bytes.inputStream() })
        assertNull(MovieHash.compute(chunk - 1L) { ByteArray(chunk - 1).inputStream() })
    }
}
