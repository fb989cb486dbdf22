/*
 * One period's score plus an optional tiebreak value, null by default.
 */
package tv.own.owntv.core.sports.model

data class PeriodScore(val value: Int, val tiebreak: Int? = null)
