package tv.own.owntv.core.sports

/**
 * One match's list of watchable options, with the filter applied.
 *
 * [languageCounts] is a **stable** per-language summary: the preferred and
 * [of]'s `alsoList` languages appear even at zero.
 *
 * [countryCounts] (most frequent first) and [sourceCounts] count the options
 * left after the LIKELY filter.
 *
 * @property total options left after the LIKELY filter
 * @property hiddenLanguages languages of the options left out of [shown]
 */
data class WatchList(
    val shown: List<WatchOption>,
    val total: Int,
    val hiddenLanguages: List<String>,
    val languageCounts: Map<String, Int>,
    val countryCounts: Map<String, Int>,
    val sourceCounts: Map<Long, Int>,
) {
    val hidden: Int get() = total - shown.size

    companion object {
        fun of(
            options: List<WatchOption>,
            filter: WatchFilter,
            preferredLanguages: List<String> = emptyList(),
            /** Languages to keep listed at zero. */
            alsoList: Set<String> = emptySet(),
        ): WatchList {
            // Drop LIKELY options unless the filter asks for them.
            val candidates = if (filter.showLikely) options
                else options.filter { it.tier != WatchTier.LIKELY }

            /** Sort key that floats the user's preferred languages to the top,
             *  in the order they were listed. Everything unlisted sinks below. */
            fun langOf(o: WatchOption) = o.facets.language ?: ""
            // Unlisted languages, including the untagged "" unless it is listed, get Int.MAX_VALUE
            // so they sort after every preferred one.
            fun prefIndex(o: WatchOption) = preferredLanguages.indexOf(langOf(o)).let { if (it < 0) Int.MAX_VALUE else it }

            // Tier comes first and preference only breaks ties. The sort is stable, so equal keys
            // keep their input order.
            val order = compareBy<WatchOption>({ it.tier.ordinal }, { prefIndex(it) })
            val (passing, failing) = candidates.partition { filter.accepts(it) }
            // Accepted options always come before rejected ones. Without strict, shown holds every
            // candidate, so hidden is 0.
            val shown = passing.sortedWith(order) + if (filter.strict) emptyList() else failing.sortedWith(order)

            val stable = LinkedHashMap<String, Int>().apply {
                // The user's chosen languages come first, in their listed order,
                // present at zero; "" counts the options without a language tag.
                for (lang in preferredLanguages + alsoList) put(lang, 0)
                // Merging onto the zero seeds keeps the preferred order. Counts cover candidates
                // only.
                for (o in candidates) merge(langOf(o), 1, Int::plus)
            }
            // Move [""] (the untagged options) to the end.
            val untagged = stable.remove("")
            if (untagged != null) stable[""] = untagged
            val total = candidates.size
            val hiddenLanguages = (candidates - shown.toSet()).map { langOf(it) }.distinct()

            // The sort is stable, so tied countries keep first-seen order. associate keeps that
            // order. Options with no country are skipped.
            val countries = candidates.mapNotNull { it.facets.country }
                .groupingBy { it }.eachCount().entries
                .sortedByDescending { it.value }.associate { it.toPair() }
            val sources = candidates.groupingBy { it.channel.sourceId }.eachCount()

            return WatchList(shown, total, hiddenLanguages, stable, countries, sources)
        }
    }
}
