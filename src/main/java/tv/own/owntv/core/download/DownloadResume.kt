package tv.own.owntv.core.download

import tv.own.owntv.core.storage.MediaTarget

/**
 * Resume arithmetic. Pure: decides whether a partial file is trusted for resume and how
 * HTTP progress is computed.
 */
object DownloadResume {

    /** Range resume starts at the current length only for existing targets that can be appended to. */
    fun resumeOffset(target: MediaTarget): Long =
        if (target.exists() && target.canAppend()) target.length().coerceAtLeast(0L) else 0L

    /**
     * The full-file byte count a progress update should report.
     *
     * `append == true` only for a real 206; a 200 means the server rejected the range
     * and the bytes are the whole file.
     */
    fun expectedTotal(append: Boolean, existing: Long, bodyLength: Long): Long =
        (if (append) existing else 0L) + bodyLength.coerceAtLeast(0L)
    /**
     * Already-on-disk bytes: the target's CURRENT length when it exists, otherwise what
     * the row last recorded.
     */
    fun bytesOnDisk(target: MediaTarget?, recorded: Long): Long =
        if (target != null && target.exists()) target.length() else recorded.coerceAtLeast(0L)
}
