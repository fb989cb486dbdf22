package tv.own.owntv.core.stalker

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream

/**
 * An [InputStream] that records the stream's first [limit] bytes as they pass
 * through, without buffering the entire body.
 */
private class HeadPeekingInputStream(input: InputStream, private val limit: Int) :
    FilterInputStream(input) {

    private val captured = ByteArrayOutputStream(minOf(limit, 64))

    override fun read(): Int {
        val b = super.read()
        if (b != -1 && captured.size() < limit) captured.write(b)
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0 && captured.size() < limit) {
            // Copies only the remaining room, so one large read never pushes the capture past
            // limit.
            captured.write(b, off, minOf(n, limit - captured.size()))
        }
        return n
    }

    /**
     * A multibyte character cut off at limit decodes as a replacement character.
     */
    fun head(): String = captured.toByteArray().toString(Charsets.UTF_8)
}
