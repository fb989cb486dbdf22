package tv.own.owntv.core.metadata

/**
 * One episode within a season.
 */
data class SeasonEpisode(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val details: EpisodeDetails,
)
