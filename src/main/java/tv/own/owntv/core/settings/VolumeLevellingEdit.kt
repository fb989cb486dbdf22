/*
 * Sets the volume levelling on/off flag in the preferences being edited.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Volume levelling switch. Usata da [SettingsRepository.setVolumeLevelling]. */
internal suspend fun volumeLevellingEdit(
    prefs: MutablePreferences,
    value: Boolean,
) {
    // The Boolean is stored directly, with no conversion.
    prefs[SettingsRepository.Keys.VOLUME_LEVELLING] = value
}
