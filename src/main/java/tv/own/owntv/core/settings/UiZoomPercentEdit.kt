package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.theme.UiZoom

/** Transformation for [SettingsRepository.setUiZoomPercent]. */
internal fun uiZoomPercentEdit(percent: Int): suspend (MutablePreferences) -> Unit =
    { it[Keys.UI_ZOOM_PCT] = UiZoom.clamp(percent) }
