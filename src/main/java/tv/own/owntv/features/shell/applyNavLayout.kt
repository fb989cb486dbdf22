package tv.own.owntv.features.shell

import androidx.compose.runtime.State

import tv.own.owntv.core.settings.SettingsRepository

/**
 * Toggles the nav layout: a DOCKED nav that isn't COMPACT becomes FLOATING; anything else is set
 * to WIDE first and then DOCKED.
 */
suspend fun applyNavLayout(
    settingsRepo: SettingsRepository,
    navStyle: State<SettingsRepository.NavStyle>,
    navSize: State<SettingsRepository.NavSize>,
) {
    // A COMPACT docked nav takes the else branch, so it is widened and not made floating.
    if (navStyle.value == SettingsRepository.NavStyle.DOCKED && navSize.value != SettingsRepository.NavSize.COMPACT) {
        settingsRepo.setNavStyle(SettingsRepository.NavStyle.FLOATING)
    } else {
        // Size is written before style, so DOCKED is stored with WIDE already set.
        settingsRepo.setNavSize(SettingsRepository.NavSize.WIDE)
        settingsRepo.setNavStyle(SettingsRepository.NavStyle.DOCKED)
    }
}
