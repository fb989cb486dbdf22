package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Zapíše, zda uživatel přijal upozornění k multi-view.
 */
internal suspend fun MutablePreferences.setMultiviewWarningAccepted(accepted: Boolean) {
    set(SettingsRepository.Keys.MULTIVIEW_WARNING_ACCEPTED, accepted)
}
