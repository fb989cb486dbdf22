package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys
import tv.own.owntv.core.timeshift.TimeshiftRules

/** Transformation for [SettingsRepository.setTimeshiftWindowMinutes]. */
internal fun timeshiftWindowMinutesEdit(minutes: Int): suspend (MutablePreferences) -> Unit =
    { it[Keys.TIMESHIFT_WINDOW_MINUTES] = TimeshiftRules.windowMinutesOf(minutes) }
