package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Nastaví příznak zapnutí multi-view.
 *
 * @param enabled Nový stav multi-view
 */
internal suspend fun MutablePreferences.setMultiviewEnabled(enabled: Boolean) {
    set(SettingsRepository.Keys.MULTIVIEW_ENABLED, enabled)
}
