package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.theme.ThemeMode

/** Transformation for [SettingsRepository.setThemeMode]. */
internal fun themeModeEdit(mode: ThemeMode): suspend (MutablePreferences) -> Unit =
    { it[Keys.THEME_MODE] = mode.name }
