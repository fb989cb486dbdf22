package tv.own.owntv.core.sports

import org.json.JSONObject

/** Orden de la cartelera MMA: ascendente por el campo "order" (0 si falta). */
internal class MmaCardOrderComparator<T> : Comparator<Any> {
    /**
     * Entries without "order" read as 0, sorting ahead of any positive order.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues((a as JSONObject).optInt("order"), (b as JSONObject).optInt("order"))
}
