package tv.own.owntv.core.sports

import java.time.YearMonth

/**
 * One `(league, month)` slot.
 */
public data class Slot(val leagueKey: String, val month: YearMonth)
