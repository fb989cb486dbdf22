package tv.own.owntv.core.sports

/**
 * Minimum broadcast quality; [rank] orders the tiers, [ANY] is 0.
 */
enum class MinQuality(val rank: Int) { ANY(0), HD(2), FHD(3), UHD(4) }
