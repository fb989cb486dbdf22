package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match

/**
 * Una demanda que la UI declara mientras está en primer plano: “necesito estos datos,
 * frescos”.
 */
sealed interface Demand {
    data object Calendar : Demand
    data object Leagues : Demand
    data object HomeRow : Demand
    data object Hub : Demand
    /**
     * As data classes, two demands for the same league or match compare equal.
     */
    data class LeaguePage(val leagueKey: String) : Demand
    data class TeamPage(val leagueKey: String) : Demand
    data class MatchPage(val match: Match) : Demand
    data class PlayerScore(val match: Match) : Demand
}
