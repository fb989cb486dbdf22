package tv.own.owntv.core.menu

import tv.own.owntv.R
import tv.own.owntv.core.model.ContentMenu

/** One action of a content menu: its stable [key] (saved in the user's order) and its label. */
data class MenuRef(val key: String, val labelRes: Int)

/** The actions each content menu offers, in their default order. */
fun catalogue(menu: ContentMenu): List<MenuRef> = when (menu) {
    ContentMenu.LIVE -> listOf(
        MenuRef("play", R.string.content_play),
        MenuRef("favourite", R.string.content_epg_favourite),
        MenuRef("guide", R.string.content_epg_title),
        MenuRef("rename", R.string.content_rename_channel),
        MenuRef("move", R.string.content_move),
        MenuRef("remove_from_category", R.string.content_remove_from_category),
        MenuRef("hide", R.string.common_hide),
    )
    ContentMenu.MOVIE -> listOf(
        MenuRef("play", R.string.content_play),
        MenuRef("resume", R.string.common_resume),
        MenuRef("favourite", R.string.content_epg_favourite),
        MenuRef("move", R.string.content_move),
        MenuRef("hide", R.string.common_hide),
    )
    ContentMenu.SERIES -> listOf(
        MenuRef("episodes", R.string.content_episodes),
        MenuRef("favourite", R.string.content_epg_favourite),
        MenuRef("move", R.string.content_move),
        MenuRef("hide", R.string.common_hide),
    )
    ContentMenu.EPISODE -> listOf(
        MenuRef("play", R.string.content_play),
        MenuRef("resume", R.string.common_resume),
    )
}

/**
 * [items] in the user's saved [order]: saved keys first as saved (unknown ones dropped), then the
 * items the saved order lacks, in their default order.
 */
fun <T> applyMenuOrder(items: List<T>, order: List<String>, keyOf: (T) -> String): List<T> {
    val byKey = items.associateBy(keyOf)
    val saved = order.distinct().mapNotNull { byKey[it] }
    return saved + items.filter { it !in saved }
}
