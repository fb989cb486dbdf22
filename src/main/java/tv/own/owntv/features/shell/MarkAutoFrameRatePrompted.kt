/*
 * Records that the auto frame rate prompt was shown and leaves the auto frame rate setting as it
 * is.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.settings.SettingsRepository

internal suspend fun markAutoFrameRatePrompted(settingsRepo: SettingsRepository) {
    settingsRepo.setAutoFrameRatePrompted()
}
