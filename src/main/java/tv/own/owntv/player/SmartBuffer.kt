package tv.own.owntv.player

import tv.own.owntv.core.player.PlayerBudget

/** mpv's demuxer byte limit: the buffered seconds at the stream's bitrate, within the device's budget. */
object SmartBuffer {
    /** Assumed when the bitrate isn't known yet: a high-bitrate 1080p stream, 20 Mbit/s. */
    const val NOMINAL_BITS_PER_SEC = 20_000_000L
    private const val MIB = 1024L * 1024L

    /**
     * E.g. 30 s at 20 Mbit/s is 75 MB, "71MiB"; never above the budget, halved when the cache was
     * trimmed after running out of memory, and at least 8 MiB. Live streams keep 10 s.
     */
    fun mpvDemuxerMaxBytes(live: Boolean, bufSecs: Int, budget: PlayerBudget, bitsPerSec: Long?, cacheTrimmed: Boolean): String {
        val secs = if (live) 10 else bufSecs.takeIf { it > 0 } ?: FilmNetwork.DEFAULT_BUFFER_SECS
        var bytes = ((bitsPerSec ?: NOMINAL_BITS_PER_SEC) / 8 * secs).coerceAtMost(budget.maxBufferBytes)
        if (cacheTrimmed) bytes /= 2
        return "${(bytes / MIB).coerceAtLeast(8)}MiB"
    }

    /** How many seconds at the nominal bitrate fit the budget. */
    fun secondsWithin(budget: PlayerBudget): Int = (budget.maxBufferBytes * 8 / NOMINAL_BITS_PER_SEC).toInt()
}
