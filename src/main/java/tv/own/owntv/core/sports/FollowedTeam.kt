package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Sport

/**
 * A specific team the user follows, independent of any league.
 */
data class FollowedTeam(
    val sport: Sport,
    val id: String,
    val name: String,
    val abbreviation: String = "",
) {
    /**
     * Prefixing the sport path keeps equal ids from different sports apart as separate keys.
     */
    val key: String get() = "${sport.path}/$id"
}
