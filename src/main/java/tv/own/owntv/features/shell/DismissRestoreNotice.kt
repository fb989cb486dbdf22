/*
 * Dismisses the restore notice by clearing the restore marker through the settings repository.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.settings.SettingsRepository

internal suspend fun dismissRestoreNotice(restoreSettings: SettingsRepository) {
    restoreSettings.clearRestoreMarker()
}
