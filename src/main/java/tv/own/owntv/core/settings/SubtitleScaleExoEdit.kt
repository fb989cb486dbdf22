package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/** Transformation for [SettingsRepository.setSubtitleScaleExo]. */
internal fun subtitleScaleExoEdit(scale: Float): suspend (MutablePreferences) -> Unit =
    { it[Keys.SUB_SCALE_EXO] = scale }
