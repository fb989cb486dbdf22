package tv.own.owntv.core.metadata

/** What the metadata service tells of one episode. */
data class EpisodeDetails(
    val name: String?,
    val overview: String?,
    val stillPath: String?,
    val airDate: String?,
    val rating: Double?,
)
