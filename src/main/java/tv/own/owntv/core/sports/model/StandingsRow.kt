/*
 * One standings line with integer counts; difference is kept as text and note defaults to null.
 */
package tv.own.owntv.core.sports.model

data class StandingsRow(
    val rank: Int,
    val team: Team,
    val played: Int,
    val won: Int,
    val drawn: Int,
    val lost: Int,
    val scored: Int,
    val conceded: Int,
    val difference: String,
    val points: Int,
    val note: String? = null,
)
