package tv.own.owntv.core.sports

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport

object CalendarRules {

    /**
     * The days of [month] that need fetching. For leagues fetched per month the list is either
     * a single `null` entry (fetch the whole month) or empty.
     */
    fun due(
        league: League,
        month: YearMonth,
        saved: SavedMonth?,
        today: LocalDate,
        zone: ZoneId,
        refreshMs: Long,
        now: Long,
        rechecked: Boolean,
        focus: LocalDate? = null,
    ): List<LocalDate?> {
        // A saved match still marked as not started on a past day matching [day] means that day is stale.
        fun unplayedBefore(day: (LocalDate) -> Boolean): Boolean = !rechecked && saved != null &&
            saved.matches.any { it.state == MatchState.PRE && dayOf(it, zone).let { d -> d < today && day(d) } }

        if (league.sport == Sport.CRICKET) {
            val pivot = when {
                focus != null && YearMonth.from(focus) == month -> focus
                YearMonth.from(today) == month -> today
                else -> month.atDay(1)
            }
            // Days run outward from the pivot, so a pivot of the 15th gives 15, 14, 16, 13, 17 and
            // so on.
            return (1..month.lengthOfMonth()).map { month.atDay(it) }
                .sortedBy { abs(it.toEpochDay() - pivot.toEpochDay()) }
                .filter { at ->
                    val result = saved?.days?.get(at) ?: return@filter true
                    // Today and later refresh once older than refreshMs; past days only while a
                    // saved match there is still unplayed.
                    if (at >= today) now - result >= refreshMs
                    else unplayedBefore { it == at }
                }
        }
        val fetchedAt = saved?.fetchedAt
        val wanted = when {
            fetchedAt == null -> true
            // Past months are only refetched when a saved match is still unplayed.
            month >= YearMonth.from(today) && now - fetchedAt >= refreshMs -> true
            else -> unplayedBefore { true }
        }
        return if (wanted) listOf(null) else emptyList()
    }

    /**
     * The matches of [month] by day in [zone], taken from the saved neighbouring months
     * and overridden by the live board.
     */
    fun view(month: YearMonth, leagues: List<League>, saved: Map<Slot, SavedMonth>, board: SportsBoard, zone: ZoneId): Map<LocalDate, List<Match>> {
        val keys = leagues.mapTo(HashSet()) { it.key }
        val byId = LinkedHashMap<String, Match>()
        for (l in leagues) {
            // Neighbouring months are read because a match's day in zone can fall in the month
            // next to the one it was saved under.
            for (m in listOf(month.minusMonths(1), month, month.plusMonths(1))) {
                val s = saved[Slot(l.key, m)] ?: continue
                s.matches.forEach { byId[it.key] = it }
            }
        }
        // Board entries come last, so they replace saved matches with the same key.
        for (m in board.matches) if (m.feed in keys) byId[m.key] = m
        return byId.values.filter { YearMonth.from(dayOf(it, zone)) == month }.sortedBy { it.startMs }
            .groupBy { dayOf(it, zone) }
            .toSortedMap()
    }

    fun dayOf(m: Match, zone: ZoneId): LocalDate = Instant.ofEpochMilli(m.startMs).atZone(zone).toLocalDate()
}
