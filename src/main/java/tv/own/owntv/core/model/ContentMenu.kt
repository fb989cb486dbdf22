package tv.own.owntv.core.model

/** Variant of the overlay menu opened for a focused piece of content. */
enum class ContentMenu {
    LIVE,

    MOVIE,

    SERIES,

    /**
     * EPISODE is distinct from SERIES, giving episodes their own menu variant.
     */
    EPISODE,
}
