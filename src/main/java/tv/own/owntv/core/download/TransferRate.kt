package tv.own.owntv.core.download

/** Bytes per second between two successive samples of a download's byte count. */
internal class TransferRate {
    private var lastAt = -1L
    private var lastBytes = 0L

    /** Null for the first sample, or when no time has passed since the last one. */
    fun sample(now: Long, bytes: Long): Long? {
        val prevAt = lastAt
        val prevBytes = lastBytes
        lastAt = now
        lastBytes = bytes
        if (prevAt < 0L || now <= prevAt) return null
        return (bytes - prevBytes).coerceAtLeast(0L) * 1000L / (now - prevAt)
    }
}
