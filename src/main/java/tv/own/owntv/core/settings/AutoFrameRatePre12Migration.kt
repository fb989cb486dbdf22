package tv.own.owntv.core.settings

import android.os.Build
import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets [SettingsRepository.Keys.AUTO_FRAME_RATE] **once** when [Build.VERSION.SDK_INT] is
 * Android 11 or lower. Runs exactly once, gated by
 * [SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_PRE12]:
 *
 *  - **Pre-Android 12 (SDK < 31)** — `AUTO_FRAME_RATE = false`.
 *  - **Android 12+ (SDK ≥ 31)** — do not touch the value.
 *  - sets [SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_PRE12] = true
 *
 * After that, the user's own choice is preserved.
 */
internal object AutoFrameRatePre12Migration {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // The flag is written on both SDK branches, so a later OS upgrade never re-runs this
        // check.
        if (prefs[SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_PRE12] == true) return

        // Build.VERSION_CODES.S is API 31 (Android 12).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // API 30-: OFF.
            prefs[SettingsRepository.Keys.AUTO_FRAME_RATE] = false
        }
        // API 31+: DO NOT touch the value.
        prefs[SettingsRepository.Keys.AUTO_FRAME_RATE_RESET_PRE12] = true
    }
}
