package tv.own.owntv.core.settings

/**
 * A playlist's auto-refresh setting: a [mode] plus, for [PlaylistAutoRefresh.MANUAL] only, a
 * number of days. Persisted as "MODE" or "MANUAL:days".
 */
data class PlaylistRefresh(
    val mode: PlaylistAutoRefresh = PlaylistAutoRefresh.OFF,
    val manualDays: Int = 7,
) {
    /** The staleness threshold, or null = no timed refresh. */
    val thresholdMs: Long?
        get() = if (mode == PlaylistAutoRefresh.MANUAL) manualDays.coerceIn(1, 99) * 24L * 3_600_000 else mode.thresholdMs

    fun serialize(): String = if (mode == PlaylistAutoRefresh.MANUAL) "${mode.name}:$manualDays" else mode.name

    companion object {
        val OFF = PlaylistRefresh(PlaylistAutoRefresh.OFF)

        /** Anything unrecognised reads as OFF; missing or bad days as 7. */
        fun parse(raw: String?): PlaylistRefresh {
            val s = raw?.trim().orEmpty()
            val mode = PlaylistAutoRefresh.entries.firstOrNull { it.name == s.substringBefore(':') } ?: PlaylistAutoRefresh.OFF
            val days = s.substringAfter(':', "").toIntOrNull()?.coerceIn(1, 99) ?: 7
            return PlaylistRefresh(mode, days)
        }
    }
}
