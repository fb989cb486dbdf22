package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/** Transformation for [SettingsRepository.setTmdbApiKey] — the transform itself trims the key,
 *  so the edit is a function of the raw input. */
internal fun tmdbApiKeyEdit(key: String): suspend (MutablePreferences) -> Unit =
    { it[Keys.TMDB_API_KEY] = key.trim() }
