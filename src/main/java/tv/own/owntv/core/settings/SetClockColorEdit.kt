package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

// Stores the trimmed colour string under the given key.
internal fun setClockColorEdit(key: Preferences.Key<String>, value: String): suspend (MutablePreferences) -> Unit =
    { it[key] = value.trim() }
