package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match

/**
 * A team's upcoming [fixtures], past [results] and, when known, its table [position].
 */
data class TeamSchedule(
    val fixtures: List<Match>,
    val results: List<Match>,
    val position: Int?, // null when no position is known
    /** True when the schedule could not be loaded, as opposed to being empty. */
    val failed: Boolean = false,
)
