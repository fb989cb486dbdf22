/*
 * Turns auto frame rate on first, then records that the prompt was shown.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.settings.SettingsRepository

internal suspend fun enableAutoFrameRate(settingsRepo: SettingsRepository) {
    settingsRepo.setAutoFrameRate(true)
    settingsRepo.setAutoFrameRatePrompted()
}
