package tv.own.owntv.core.sports

import org.json.JSONObject

/** Orden de las sesiones del fin de semana por "order"; las que no lo tienen van
 *  al final. */
internal class RacingSessionsOrderComparator<T> : Comparator<Any> {
    /**
     * A missing "order" becomes Int.MAX_VALUE, so those sessions sort after every numbered one.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues(
            (a as JSONObject).optInt("order", Int.MAX_VALUE),
            (b as JSONObject).optInt("order", Int.MAX_VALUE),
        )
}
