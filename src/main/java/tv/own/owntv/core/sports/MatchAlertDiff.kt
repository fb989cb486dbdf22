/*
 * Turns a refreshed match into alerts. wants decides whether a match is followed at all, and diff
 * compares the stored AlertSnapshot with one built from the new match. finished tells when a match
 * no longer changes state. Callers keep the last snapshot per match and pass it back on the next
 * refresh, with null meaning the match is new. Each alert diff returns has been filtered by the
 * enabled AlertKind set.
 */
package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchEvent
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport

/**
 * Decides which alerts a refreshed payload warrants, by diffing against the last
 * known snapshot.
 */
object MatchAlertDiff {

    fun wants(config: SportsConfig, followedLeagues: Set<String>, match: Match): Boolean {
        if (!config.alerts.enabled) return false

        // Either toggle alone is enough; a competitor counts when the key of a FollowedTeam built
        // from its sport and team id, with an empty third argument, equals a key from
        // config.teams.
        val teamKeys = config.teams.mapTo(HashSet()) { it.key }
        val forTeam = config.alerts.myTeams && match.competitors.any {
            FollowedTeam(match.sport, it.team.id, "").key in teamKeys
        }
        val forLeague = config.alerts.followedLeagues && match.feed in followedLeagues
        return forTeam || forLeague
    }

    /**
     * [before] is null for a match not seen before; then only a live match
     * alerts, with a kickoff.
     */
    fun diff(before: AlertSnapshot?, now: Match, kinds: Set<AlertKind>): List<MatchAlert> {
        val after = AlertSnapshot.of(now)
        val out = mutableListOf<MatchAlert>()

        // With no baseline, only a match already in play alerts, as a kickoff; scores and cards
        // are not compared until the next refresh.
        if (before == null) {
            if (now.state == MatchState.IN) out += MatchAlert(MatchAlert.Kind.KICKOFF, now)
            return out.filter { it.kind.isOn(kinds) }
        }

        if (before.state == MatchState.PRE && now.state == MatchState.IN) {
            out += MatchAlert(MatchAlert.Kind.KICKOFF, now)
        }

        // Cricket alerts on wickets and the sports in SCORE_SPORTS alert on score; any other sport
        // gets no score or wicket alerts.
        if (now.sport == Sport.CRICKET) {
            wicket(before.homeWickets, after.homeWickets, now, now.home?.team?.id)?.let { out += it }
            wicket(before.awayWickets, after.awayWickets, now, now.away?.team?.id)?.let { out += it }
        } else if (now.sport in SCORE_SPORTS) {
            score(before.home, after.home, now, now.home?.team?.id)?.let { out += it }
            score(before.away, after.away, now, now.away?.team?.id)?.let { out += it }
        }

        // Two cards in one refresh still give one alert, carrying the team and first player of the
        // latest red-card event.
        if (after.redCards > before.redCards) {
            val card = now.events.lastOrNull { it.kind == MatchEvent.Kind.RED_CARD }
            out += MatchAlert(MatchAlert.Kind.RED_CARD, now, card?.teamId, card?.players?.firstOrNull())
        }

        if (after.halfTime && !before.halfTime) out += MatchAlert(MatchAlert.Kind.HALF_TIME, now)
        if (before.state != MatchState.POST && now.state == MatchState.POST) {
            out += MatchAlert(MatchAlert.Kind.FULL_TIME, now)
        }
        // A change from POSTPONED to CANCELLED gives no second alert, as both states are in the
        // set.
        if (before.state !in POSTPONED_STATES && now.state in POSTPONED_STATES) {
            out += MatchAlert(MatchAlert.Kind.POSTPONED, now)
        }

        return out.filter { it.kind.isOn(kinds) }
    }

    /**
     * True once the match has ended, been postponed or been cancelled.
     */
    fun finished(m: Match): Boolean =
        m.state == MatchState.POST || m.state == MatchState.POSTPONED || m.state == MatchState.CANCELLED

    private fun score(before: Int?, after: Int?, m: Match, teamId: String?): MatchAlert? {
        // A missing value on either side gives no alert. Before 2 and after 1 gives CORRECTED;
        // before 1 and after 3 gives one GOAL.
        if (before == null || after == null || before == after) return null
        // A falling total is a correction, not a goal.
        if (after < before) return MatchAlert(MatchAlert.Kind.CORRECTED, m, teamId)
        val scorer = m.events.lastOrNull { it.teamId == teamId && it.kind in GOALS }
        return MatchAlert(MatchAlert.Kind.GOAL, m, teamId, scorer?.players?.firstOrNull())
    }

    private fun wicket(before: Int?, after: Int?, m: Match, teamId: String?): MatchAlert? {
        if (after == null) return null
        // A missing earlier count is taken as 0, so before null and after 1 gives WICKET; a
        // falling count gives nothing.
        if ((before ?: 0) >= after) return null
        return MatchAlert(MatchAlert.Kind.WICKET, m, teamId)
    }

    private fun MatchAlert.Kind.isOn(enabled: Set<AlertKind>): Boolean = when (this) {
        MatchAlert.Kind.KICKOFF, MatchAlert.Kind.FULL_TIME, MatchAlert.Kind.POSTPONED ->
            AlertKind.KICKOFF_FULL_TIME in enabled
        MatchAlert.Kind.HALF_TIME -> AlertKind.HALF_TIME in enabled
        // Score corrections follow the goals setting.
        MatchAlert.Kind.GOAL, MatchAlert.Kind.WICKET, MatchAlert.Kind.CORRECTED ->
            AlertKind.GOALS in enabled
        MatchAlert.Kind.RED_CARD -> AlertKind.RED_CARDS in enabled
    }

    private val SCORE_SPORTS = setOf(
        Sport.SOCCER, Sport.HOCKEY, Sport.FOOTBALL, Sport.BASEBALL, Sport.RUGBY, Sport.RUGBY_LEAGUE, Sport.LACROSSE,
    )
    private val GOALS = setOf(
        MatchEvent.Kind.GOAL, MatchEvent.Kind.PENALTY_GOAL, MatchEvent.Kind.OWN_GOAL,
    )
    private val POSTPONED_STATES = setOf(MatchState.POSTPONED, MatchState.CANCELLED)
}
