package tv.own.owntv.core.live

/**
 * One row of a section's category rail (live, movies and series share it): the fixed rows (all,
 * favourites, recently watched, catch-up), a
 * provider category ([Folder], by category row id) or a user's own category ([Custom], by its key).
 */
sealed interface LiveKey {
    data object All : LiveKey
    data object Favorites : LiveKey
    data object Recent : LiveKey
    data object Catchup : LiveKey
    data class Folder(val id: Long) : LiveKey
    data class Custom(val id: String) : LiveKey
}

/** The stored form of [key], read back by [liveKeyOf]. */
fun serialize(key: LiveKey): String = when (key) {
    LiveKey.All -> "all"
    LiveKey.Favorites -> "fav"
    LiveKey.Recent -> "recent"
    LiveKey.Catchup -> "catchup"
    is LiveKey.Folder -> "folder:${key.id}"
    is LiveKey.Custom -> "custom:${key.id}"
}

/** The key stored by [serialize]; null for an empty or unknown text. */
fun liveKeyOf(text: String): LiveKey? = when {
    text == "all" -> LiveKey.All
    text == "fav" -> LiveKey.Favorites
    text == "recent" -> LiveKey.Recent
    text == "catchup" -> LiveKey.Catchup
    text.startsWith("folder:") -> text.removePrefix("folder:").toLongOrNull()?.let { LiveKey.Folder(it) }
    text.startsWith("custom:") -> LiveKey.Custom(text.removePrefix("custom:"))
    else -> null
}
