package tv.own.owntv.core.metadata

/** One TMDb trending page: that page's candidates plus the total page count. */
data class TrendingFeedPage(
    val page: Int,
    val totalPages: Int,
    val candidates: List<TrendingCandidate>,
) {
    companion object {
        const val TRENDING_CANDIDATE_LIMIT = 25

        /**
         * Flattens the candidates of all pages, orders them by trending rank,
         * drops repeats of the same (type, TMDb id) and keeps the first [limit].
         */
        fun merge(
            pages: List<TrendingFeedPage>,
            limit: Int = TRENDING_CANDIDATE_LIMIT,
        ): List<TrendingCandidate> {
            // A zero or negative limit throws IllegalArgumentException rather than yielding an
            // empty list; empty pages still yield one.
            require(limit > 0)
            // Filtering runs after sorting, so when a (type, id) repeats, the copy with the lowest
            // rank is kept.
            val seen = HashSet<Pair<*, *>>()
            return pages
                .asSequence()
                .flatMap { it.candidates.asSequence() }
                .sortedBy { it.trendingRank }
                .filter { seen.add(it.type to it.tmdbId) }
                .take(limit)
                .toList()
        }
    }
}
