package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/** Transformation for [SettingsRepository.setTimeshiftEnabled]. */
internal fun timeshiftEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { it[Keys.TIMESHIFT_ENABLED] = enabled }
