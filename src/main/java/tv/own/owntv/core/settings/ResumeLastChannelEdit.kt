/*
 * Sets the resume-last-channel boolean on mutable preferences, replacing any prior value.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Resume last channel. */
internal fun MutablePreferences.applyResumeLastChannel(enabled: Boolean) {
    this[SettingsRepository.Keys.RESUME_LAST_CHANNEL] = enabled
}
