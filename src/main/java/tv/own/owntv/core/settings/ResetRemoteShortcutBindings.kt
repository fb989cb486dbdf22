/*
 * Deletes the bindings entry, so removeRemoteShortcutBinding next starts from
 * RemoteShortcutBindings.defaults.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

internal fun MutablePreferences.resetRemoteShortcutBindings() {
    remove(Keys.REMOTE_SHORTCUT_BINDINGS)
}
