package tv.own.owntv.core.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * One profile's Home screen: row order and hidden rows, how the two channel rows are drawn, the
 * trending style and what the hero banner draws from. Stored per profile as the JSON of [toJson].
 */
data class HomeConfig(
    val order: List<HomeRow> = HomeRow.entries,
    val hidden: Set<HomeRow> = emptySet(),
    val recentLiveMode: HomeLiveRowMode = HomeLiveRowMode.CARDS,
    val favoriteLiveMode: HomeLiveRowMode = HomeLiveRowMode.CARDS,
    val trendingStyle: HomeTrendingStyle = HomeTrendingStyle.HERO,
    val heroIncludeLive: Boolean = true,
    val heroIncludeMovies: Boolean = true,
    val heroIncludeSeries: Boolean = true,
) {
    /** The rows Home draws, in order. */
    val visibleOrder: List<HomeRow> get() = mergeOrder(order).filter { it.implemented && it !in hidden }

    /** The rows the Home settings list (trending has its own switch there), hidden ones included. */
    val settingsRows: List<HomeRow> get() = mergeOrder(order).filter { it.implemented && it != HomeRow.TRENDING }

    fun toJson(): String = JSONObject()
        .put("order", JSONArray(order.map { it.name }))
        .put("hidden", JSONArray(hidden.map { it.name }))
        .put("recentLiveMode", recentLiveMode.name)
        .put("favoriteLiveMode", favoriteLiveMode.name)
        .put("trendingStyle", trendingStyle.name)
        .put("heroIncludeLive", heroIncludeLive)
        .put("heroIncludeMovies", heroIncludeMovies)
        .put("heroIncludeSeries", heroIncludeSeries)
        .toString()

    companion object {
        /** A stored blob back into a config; missing or unknown parts keep their defaults. */
        fun fromJson(json: String?): HomeConfig {
            val o = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return HomeConfig()
            val d = HomeConfig()
            return HomeConfig(
                order = mergeOrder(o.optJSONArray("order").toHomeRows()),
                hidden = o.optJSONArray("hidden").toHomeRows().toSet(),
                recentLiveMode = enumOr(o.optString("recentLiveMode"), d.recentLiveMode),
                favoriteLiveMode = enumOr(o.optString("favoriteLiveMode"), d.favoriteLiveMode),
                trendingStyle = enumOr(o.optString("trendingStyle"), d.trendingStyle),
                heroIncludeLive = o.optBoolean("heroIncludeLive", d.heroIncludeLive),
                heroIncludeMovies = o.optBoolean("heroIncludeMovies", d.heroIncludeMovies),
                heroIncludeSeries = o.optBoolean("heroIncludeSeries", d.heroIncludeSeries),
            )
        }

        private inline fun <reified E : Enum<E>> enumOr(name: String, default: E): E =
            enumValues<E>().firstOrNull { it.name == name } ?: default
    }
}
