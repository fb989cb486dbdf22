package tv.own.owntv.core.database.entity

import tv.own.owntv.core.parser.EpgDetails

/** A single show. */
data class EpgProgrammeEntity(
    val id: Long = 0,
    val sourceId: Long,
    val epgChannelId: String,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val description: String? = null,
    val contentHash: Int = 0,
    val categories: String? = null,
    val year: Int? = null,
    val rating: String? = null,
    val lengthMin: Int? = null,
    val episode: String? = null,
) {
    /**
     * Rebuilt on every read from the five detail columns, the same fields that withDetails copies
     * in.
     */
    val details: EpgDetails
        get() = EpgDetails(categories, year, rating, lengthMin, episode)
}
