package tv.own.owntv.core.model

/** Which slice of the catalog backs the home hero banner. */
enum class HeroKind {
    LIVE,
    MOVIES,
    SERIES,
}
