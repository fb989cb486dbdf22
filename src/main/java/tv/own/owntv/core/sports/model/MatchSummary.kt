/*
 * Bundles a match with its timeline, stats, lineups and recent form, which defaults to an empty
 * map.
 */
package tv.own.owntv.core.sports.model

data class MatchSummary(
    val match: Match,
    val timeline: List<MatchEvent>,
    val stats: List<StatLine>,
    val lineups: List<Lineup>,
    /** Recent results, keyed by team. */
    val form: Map<String, List<FormGame>> = emptyMap(),
)
