package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

// --- channel up/down tuning ---------------------------------------------------------------------
/** The skip count is clamped to 1..1000. */
internal fun setChNavDownSkipEdit(n: Int): suspend (MutablePreferences) -> Unit =
    { it[SettingsRepository.Keys.CH_NAV_DOWN_SKIP] = n.coerceIn(1, 1000) }
