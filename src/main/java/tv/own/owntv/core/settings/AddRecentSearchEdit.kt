/*
 * Moves a search query to the front of the newline-separated recent-search list in preferences,
 * dropping any entry that matches it ignoring case.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal class AddRecentSearchEdit(private val q: String) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        val raw = prefs[Keys.RECENT_SEARCHES]
        val current = raw?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        // Example: q "News" over stored "a\nnews" gives "News\na"; at most twelve entries are
        // kept.
        val next = (listOf(q) + current.filterNot { it.equals(q, ignoreCase = true) }).take(12)
        prefs[Keys.RECENT_SEARCHES] = next.joinToString("\n")
    }
}
