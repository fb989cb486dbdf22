package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Team

/** Tarjeta compacta de una liga: líder, sus puntos y próximo partido. */
data class LeagueCard(
    val league: League,
    val leader: Team?,
    val leaderPoints: Int?,
    val next: Match?
)
