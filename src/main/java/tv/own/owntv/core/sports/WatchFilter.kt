package tv.own.owntv.core.sports

/**
 * Decides which watch options are shown. Empty sets mean "no constraint".
 */
data class WatchFilter(
    val languages: Set<String> = emptySet(),
    val countries: Set<String> = emptySet(),
    val minQuality: MinQuality = MinQuality.ANY,
    val sourceIds: Set<Long> = emptySet(),
    val onlyConfirmed: Boolean = false,
    val showLikely: Boolean = true,
    val strict: Boolean = true,
) {
    fun accepts(o: WatchOption): Boolean {
        // A missing language counts as UNKNOWN.
        if (languages.isNotEmpty()) {
            val l = o.facets.language ?: UNKNOWN
            if (l !in languages) return false
        }
        // Unlike language, country gets no UNKNOWN fallback, so once countries are set, an option
        // whose country is not listed is dropped.
        if (countries.isNotEmpty() && o.facets.country !in countries) return false
        // A quality rank of 0 means the quality is unknown and is not filtered.
        if (o.facets.qualityRank != 0 && o.facets.qualityRank < minQuality.rank) return false
        if (sourceIds.isNotEmpty() && o.channel.sourceId !in sourceIds) return false
        // Relies on WatchTier ordering: every tier after EVENT counts as unconfirmed.
        if (onlyConfirmed && o.tier > WatchTier.EVENT) return false
        if (!showLikely && o.tier == WatchTier.LIKELY) return false
        return true
    }

    companion object {
        const val UNKNOWN = ""

        /**
         * Builds the filter from [config]. When preferred languages are set, UNKNOWN is
         * admitted as well; only the configured sources that are in [liveSources] are kept.
         */
        fun from(config: SportsConfig, appLanguage: String, liveSources: Collection<Long>): WatchFilter {
            // UNKNOWN joins only a non-empty list, so an empty list still means no language
            // constraint.
            val langs = config.preferredLanguages(appLanguage)
                .let { if (it.isEmpty()) it else it + UNKNOWN }
            // If no configured source is live, sourceIds ends up empty and sources are no longer
            // constrained.
            return WatchFilter(
                languages = langs,
                countries = config.countries,
                minQuality = config.minQuality,
                sourceIds = config.sourceIds.filterTo(HashSet()) { it in liveSources },
                onlyConfirmed = config.onlyConfirmed,
                showLikely = config.showLikely,
                strict = config.strictFilter,
            )
        }
    }
}
