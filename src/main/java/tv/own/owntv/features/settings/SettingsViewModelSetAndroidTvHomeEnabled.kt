/*
 * Stores the Android TV home switch; enabling forces a home refresh, and disabling clears launcher
 * integration for every stored profile.
 */
package tv.own.owntv.features.settings

import android.util.Log

internal suspend fun SettingsViewModel.setAndroidTvHomeEnabled(enabled: Boolean) {
    Log.d("OwnTVHome", "setAndroidTvHomeEnabled enabled=$enabled")
    settings.setAndroidTvHomeEnabled(enabled)
    if (enabled) refreshActiveTvHome(force = true)
    else profileDao.getAllOnce().forEach { launcherIntegrationRepository.clearProfile(it.id) }
}
