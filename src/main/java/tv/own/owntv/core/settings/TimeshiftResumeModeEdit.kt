package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.settings.SettingsRepository.ResumeMode

/** Transformation for [SettingsRepository.setTimeshiftResumeMode]. */
internal fun timeshiftResumeModeEdit(mode: ResumeMode): suspend (MutablePreferences) -> Unit =
    { it[Keys.TIMESHIFT_RESUME_MODE] = mode.name }
