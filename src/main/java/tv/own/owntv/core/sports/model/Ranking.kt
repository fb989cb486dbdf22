package tv.own.owntv.core.sports.model

/**
 * Categorie-ranking (bv. pilotenstand + teamstand).
 */
data class Ranking(
    val leagueKey: String,
    val groups: List<RankingGroup>,
)
