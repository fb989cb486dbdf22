package tv.own.owntv.core.model

/** Row style for the Home trending content. */
enum class HomeTrendingStyle {
    /** A full-bleed hero banner. */
    HERO,
    /** A poster strip. */
    POSTERS
}
