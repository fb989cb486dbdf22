package tv.own.owntv.core.sports

import java.time.LocalDate
import java.time.YearMonth
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState

/**
 * One month of the calendar.
 */
data class CalendarMonth(
    val month: YearMonth,
    /** Every match of the month, grouped by its day in the given zone. */
    val days: Map<LocalDate, List<Match>>,
    val seasonStart: LocalDate?,
    val status: CalendarStatus,
) {
    /** The matches that are not finished yet. */
    fun fixtures(): List<Match> = days.values.flatten().filter { it.state != MatchState.POST }

    /** The finished matches, in reverse order. */
    fun results(): List<Match> = days.values.flatten().filter { it.state == MatchState.POST }.reversed()
}
