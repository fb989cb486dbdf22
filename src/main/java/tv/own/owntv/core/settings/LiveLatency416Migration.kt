package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Resets [SettingsRepository.Keys.LIVE_LATENCY_MODE] to **BALANCED** once,
 * whatever value was stored before. A mode chosen by the user after that
 * migration is respected. Gated by
 * [SettingsRepository.Keys.LIVE_LATENCY_RESET_416].
 */
internal object LiveLatency416Migration {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A missing flag (null) counts as not yet run.
        if (prefs[SettingsRepository.Keys.LIVE_LATENCY_RESET_416] == true) return
        // Overwrites any stored mode, including a choice the user made earlier.
        prefs[SettingsRepository.Keys.LIVE_LATENCY_MODE] = "BALANCED"
        prefs[SettingsRepository.Keys.LIVE_LATENCY_RESET_416] = true
    }
}
