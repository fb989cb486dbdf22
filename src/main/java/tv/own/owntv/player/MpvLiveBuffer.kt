package tv.own.owntv.player

import tv.own.owntv.core.player.PlayerBudget

/** mpv's buffering for a live stream: the live latency setting, or the preroll when longer, within the budget. */
object MpvLiveBuffer {
    data class Profile(val readahead: String, val cache: String)

    private const val DEFAULT_SECS = 8

    fun resolve(liveBufferSecs: Int?, prerollSecs: Int, budget: PlayerBudget): Profile {
        val secs = maxOf(liveBufferSecs ?: DEFAULT_SECS, prerollSecs).coerceAtMost(SmartBuffer.secondsWithin(budget)).coerceAtLeast(1)
        // The cache keeps twice the readahead, so a seek back over the last moments stays local.
        return Profile(readahead = secs.toString(), cache = (secs * 2).toString())
    }
}
