package tv.own.owntv.features.shell

/**
 * Per-rail details: the last live channel, the movie and episode to resume,
 * and the number and progress of running downloads.
 */
data class RailDetails(
    val lastChannel: String? = null,
    val resumeMovie: String? = null,
    val episode: RailEpisode? = null,
    val downloading: Int = 0,
    val downloadProgress: Float? = null,
)
