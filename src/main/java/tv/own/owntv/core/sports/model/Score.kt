/*
 * Holds a score as display text, an optional number and period scores.
 */
package tv.own.owntv.core.sports.model

data class Score(
    val text: String,
    val value: Int?,
    /** Periodescores; standaard leeg. */
    val periods: List<PeriodScore> = emptyList(),
)
