/*
 * One ranking entry: a team's rank and its whole-number points.
 */
package tv.own.owntv.core.sports.model

data class RankingRow(
    val rank: Int,
    val team: Team,
    val points: Int,
)
