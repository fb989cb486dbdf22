package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match

/** A match and the watch options available for it. */
data class SportsSession(
    val match: Match,
    val options: List<WatchOption>,
)
