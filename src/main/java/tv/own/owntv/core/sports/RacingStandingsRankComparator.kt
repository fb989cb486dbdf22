package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.RankingRow

/** Clasificación de carrera en orden de posición: sin rank va al final. */
internal class RacingStandingsRankComparator<T> : Comparator<Any> {
    /**
     * A rank of zero or below counts as missing and maps to Int.MAX_VALUE, sorting last.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues(
            (a as RankingRow).rank.takeIf { it > 0 } ?: Int.MAX_VALUE,
            (b as RankingRow).rank.takeIf { it > 0 } ?: Int.MAX_VALUE,
        )
}
