package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/** Transformation for [SettingsRepository.setSubtitleStyleEnabled]. */
internal fun subtitleStyleEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { it[Keys.SUB_STYLE_ENABLED] = enabled }
