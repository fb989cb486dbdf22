package tv.own.owntv.player

import tv.own.owntv.core.player.PlayerBudget

/** Network and buffer values for movies and episodes on mpv, from the VOD settings (0 = automatic). */
object FilmNetwork {
    const val DEFAULT_BUFFER_SECS = 30
    private const val DEFAULT_TIMEOUT_SECS = 20

    fun mpvTimeoutSecs(setting: Int): Int = setting.takeIf { it > 0 } ?: DEFAULT_TIMEOUT_SECS

    /** The seconds buffered ahead: the setting (automatic = 30), no more than the budget holds, at least 5. */
    fun bufferSecs(setting: Int, budget: PlayerBudget): Int =
        (setting.takeIf { it > 0 } ?: DEFAULT_BUFFER_SECS).coerceAtMost(SmartBuffer.secondsWithin(budget)).coerceAtLeast(5)

    fun readaheadSecs(setting: Int, budget: PlayerBudget): String = bufferSecs(setting, budget).toString()

    /** The cache waited for after running dry: a tenth of the buffer, 1 to 5 s. */
    fun mpvResumeWaitSecs(setting: Int): Int = ((setting.takeIf { it > 0 } ?: DEFAULT_BUFFER_SECS) / 10).coerceIn(1, 5)
}
