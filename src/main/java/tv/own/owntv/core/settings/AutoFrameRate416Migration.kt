package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets [SettingsRepository.Keys.AUTO_FRAME_RATE] **once**. Runs exactly once, gated by
 * [SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_416]:
 *
 *  - writes `AUTO_FRAME_RATE = false` (OFF)
 *  - sets [SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_416] = true
 *
 * After that the user's own choice is kept.
 */
internal object AutoFrameRate416Migration {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // A missing flag (null) counts as not yet run, so fresh installs also get OFF once.
        if (prefs[SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_416] == true) return

        prefs[SettingsRepository.Keys.AUTO_FRAME_RATE] = false
        // Once set, every later call returns early, keeping the user's own choice.
        prefs[SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_416] = true
    }
}
