package tv.own.owntv.features.home

/** One poster tile on the Home rails. */
data class HomeTile(
    val key: String,
    val title: String,
    val poster: String?,
    val backdrop: String?,
    val mediaType: String = "movie",
    val year: Int? = null,
    val tmdbId: Int? = null,
    val open: () -> Unit,
)
