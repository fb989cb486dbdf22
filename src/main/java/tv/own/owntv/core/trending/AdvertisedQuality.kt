/*
 * Maps a numeric quality rank to a labelled tier; UNKNOWN has rank 0 and no label.
 */
package tv.own.owntv.core.trending

enum class AdvertisedQuality(val label: String?, val rank: Int) {
    UNKNOWN(label = null, rank = 0),
    SD(label = "SD", rank = 1),
    HD(label = "720p HD", rank = 2),
    FHD(label = "1080p FHD", rank = 3),
    UHD(label = "4K UHD", rank = 4),
    EIGHT_K(label = "8K", rank = 5);

    companion object {
        /**
         * Unmatched ranks, such as 6 or -1, give UNKNOWN.
         */
        fun fromRank(rank: Int): AdvertisedQuality =
            entries.firstOrNull { it.rank == rank } ?: UNKNOWN
    }
}
