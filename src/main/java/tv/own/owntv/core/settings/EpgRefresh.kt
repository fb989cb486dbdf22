package tv.own.owntv.core.settings

/**
 * The EPG auto-refresh setting: a [mode] plus, for [EpgAutoRefresh.MANUAL]
 * only, a custom number of days. Persisted as "MODE" or "MANUAL:days"
 * (e.g. "MANUAL:7").
 *
 * The manual days are clamped to 1..99 when parsed and when turned into a threshold.
 */
data class EpgRefresh(
    val mode: EpgAutoRefresh = EpgAutoRefresh.OFF,
    val manualDays: Int = 7,
) {
    /** The refresh threshold, or null = don't auto-refresh. */
    val thresholdMs: Long?
        get() = when (mode) {
            // The 24L keeps this in Long arithmetic; 99 days = 8_553_600_000 ms, which is beyond
            // Int.MAX_VALUE.
            EpgAutoRefresh.MANUAL -> manualDays.coerceIn(1, 99) * 24L * 60L * 60_000
            else -> mode.thresholdMs
        }

    fun serialize(): String = if (mode == EpgAutoRefresh.MANUAL) "${mode.name}$SEPARATOR$manualDays" else mode.name

    companion object {
        private const val SEPARATOR = ':'

        val OFF = EpgRefresh(EpgAutoRefresh.OFF)

        /** Parse a stored value, falling back to OFF for anything unrecognised. */
        fun parse(raw: String?): EpgRefresh {
            val s = raw?.trim().orEmpty()
            // valueOf throws on a blank or unknown name; runCatching turns that into OFF.
            val mode = runCatching { EpgAutoRefresh.valueOf(s.substringBefore(SEPARATOR)) }.getOrDefault(EpgAutoRefresh.OFF)
            // With no separator or non-numeric days, this falls back to 7.
            val days = s.substringAfter(SEPARATOR, "").toIntOrNull()?.coerceIn(1, 99) ?: 7
            return EpgRefresh(mode, days)
        }
    }
}
