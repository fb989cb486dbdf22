package tv.own.owntv.features.home

/**
 * Pager-style step for the Trending rail: Right moves to the next item and
 * wraps from the last to the first; Left moves to the previous item. Returns
 * the target index for a directional step, or null when Left is pressed on the
 * first item (or the rail has < 2 items).
 */
fun trendingPagerTarget(index: Int, count: Int, delta: Int): Int? {
    if (count < 2) return null
    return when {
        // A zero delta also counts as Right; with count 5, index 4 gives (4+1)%5 = 0.
        delta >= 0 -> (index + 1) % count   // Right, wrapping last → first
        index > 0 -> index - 1              // Left
        else -> null
    }
}
