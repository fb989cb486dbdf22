@file:JvmName("HomeRowKt")

package tv.own.owntv.core.model

import org.json.JSONArray

/**
 * Fills any [HomeRow] entries missing from a [stored] order at their canonical
 * enum position, keeping the stored order of the rest.
 */
fun mergeOrder(stored: List<HomeRow>): List<HomeRow> {
    // LinkedHashSet keeps first occurrences in stored order and drops later duplicates.
    val result = stored.toCollection(LinkedHashSet())
    HomeRow.entries.forEachIndexed { index, row ->
        if (row !in result) {
            // Index capped at size so insertion never overflows: stored [HERO] gives [TRENDING,
            // HERO], then LIVE_SPORTS at 2.
            val list = result.toMutableList().apply { add(index.coerceAtMost(size), row) }
            result.clear(); result.addAll(list)
        }
    }
    return result.toList()
}

internal fun JSONArray?.toHomeRows(): List<HomeRow> {
    if (this == null) return emptyList()
    val out = ArrayList<HomeRow>(length())
    for (i in 0 until length()) {
        // Unknown names are skipped, duplicates dropped.
        val row = runCatching { HomeRow.valueOf(optString(i)) }.getOrNull() ?: continue
        if (row !in out) out.add(row)
    }
    return out
}
