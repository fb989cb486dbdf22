/*
 * Pairs one ranking kind with the rows ranked under it.
 */
package tv.own.owntv.core.sports.model

data class RankingGroup(val kind: RankingKind, val rows: List<RankingRow>)
