package tv.own.owntv.features.home

/** What a home tile's still shows: a picture, a channel logo on a plain panel, or nothing. */
sealed interface HomeStill {
    data class Picture(val url: String) : HomeStill
    data class Logo(val url: String) : HomeStill
    data object None : HomeStill
}

/**
 * Blank strings count as absent, so the next source in the chain is tried.
 */
private fun usable(value: String?): String? = value?.takeIf { it.isNotBlank() }

internal fun homeStill(
    tmdbBackdrop: String?,
    providerBackdrop: String?,
    poster: String?,
    channelLogo: String?,
): HomeStill =
    usable(tmdbBackdrop)?.let(HomeStill::Picture)
        ?: usable(providerBackdrop)?.let(HomeStill::Picture)
        ?: usable(poster)?.let(HomeStill::Picture)
        ?: usable(channelLogo)?.let(HomeStill::Logo)
        ?: HomeStill.None
