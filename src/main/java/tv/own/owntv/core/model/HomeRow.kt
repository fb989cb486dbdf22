package tv.own.owntv.core.model

/**
 * Home row catalogue.
 *
 * The enum order is the canonical default order; [mergeOrder] inserts missing rows at
 * their position in this order.
 */
enum class HomeRow {
    /**
     * Reordering these entries changes where mergeOrder inserts rows that are missing from a
     * stored order.
     */
    TRENDING,
    HERO,
    LIVE_SPORTS,
    RECENT_CHANNELS,
    FAVORITE_CHANNELS,
    FAVORITE_MOVIES,
    FAVORITE_SERIES,
    CONTINUE_MOVIES,
    CONTINUE_SERIES;

    /** Whether the UI knows how to render this row. */
    val implemented: Boolean get() = true
}
