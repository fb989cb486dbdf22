package tv.own.owntv.features.home

/** Backdrop/logo/plot fields for the hero (each may be null). */
data class HomeHeroMetadata(
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
    val plot: String? = null,
)
