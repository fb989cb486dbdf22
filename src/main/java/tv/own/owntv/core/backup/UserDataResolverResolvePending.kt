package tv.own.owntv.core.backup

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

/**
 * Stores the still-unresolved entries under [PENDING_KEY], removing the key when none remain.
 */
internal fun resolvePendingEdit(prefs: MutablePreferences, remaining: JSONArray) {
    // Removing the key instead of storing an empty array means an absent key signals nothing
    // pending.
    if (remaining.length() == 0) prefs.remove(PENDING_KEY)
    else prefs[PENDING_KEY] = remaining.toString()
}
