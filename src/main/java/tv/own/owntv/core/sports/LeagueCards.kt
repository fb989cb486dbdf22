package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.MatchState

object LeagueCards {
    /**
     * next is null when this league has no upcoming PRE match. A match listed in both the calendar
     * and the board does no harm, since only one is kept, and ties keep calendar entries first.
     */
    fun card(
        league: League,
        board: SportsBoard,
        months: List<CalendarMonth>,
        now: Long
    ): LeagueCard {
        // Líder: primer grupo de la tabla de liga, primera fila.
        val leader = board.standings[league.key]
            ?.groups?.firstOrNull()?.rows?.firstOrNull()
        // Fallback, used only where the standings leader or its points are null.
        val ranked = board.rankings[league.key]
            ?.groups?.firstOrNull()?.rows?.firstOrNull()

        // Próximo: el PRE más cercano y aún por empezar de esta competición, entre los
        // calendarios y los partidos del tablero.
        val next = months.flatMap { it.days.values.flatten() }
            .plus(board.matches)
            .filter { it.feed == league.key && it.state == MatchState.PRE && it.startMs > now }
            .minByOrNull { it.startMs }

        return LeagueCard(
            league = league,
            // Sin tabla, el ranking aporta líder y puntos.
            leader = leader?.team ?: ranked?.team,
            leaderPoints = leader?.points ?: ranked?.points,
            next = next
        )
    }
}
