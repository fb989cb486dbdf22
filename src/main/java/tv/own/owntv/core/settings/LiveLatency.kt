package tv.own.owntv.core.settings

/**
 * Live-stream latency preset. Unknown or missing names fall back to [DEFAULT].
 */
enum class LiveLatency {
    LOW,
    BALANCED,
    STABLE,
    CUSTOM;

    companion object {
        val DEFAULT: LiveLatency = BALANCED
        /**
         * Matching is exact and case-sensitive, so null or any mismatched name yields DEFAULT.
         */
        fun fromName(name: String?): LiveLatency =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
