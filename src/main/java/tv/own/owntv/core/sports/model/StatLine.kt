/*
 * One named statistic with a label and home and away values as text.
 */
package tv.own.owntv.core.sports.model

data class StatLine(
    val name: String,
    val label: String,
    val home: String,
    val away: String,
)
