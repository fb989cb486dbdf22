package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.StandingsRow

/** Tabla en orden de posición: sin rango → al final, no al puesto 1. */
internal class RowsRankComparator<T> : Comparator<Any> {
    /**
     * A rank of zero or below sorts last, instead of ahead of rank 1.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues(
            (a as StandingsRow).rank.takeIf { it > 0 } ?: Int.MAX_VALUE,
            (b as StandingsRow).rank.takeIf { it > 0 } ?: Int.MAX_VALUE,
        )
}
