package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Set one remote shortcut on top of the current bindings (defaults when
 * none are stored yet).
 */
internal fun MutablePreferences.applyRemoteShortcutBinding(binding: RemoteShortcutBinding) {
    // Checks presence, not content: a stored empty string is still decoded; only a missing key
    // starts from defaults.
    val current = if (contains(SettingsRepository.Keys.REMOTE_SHORTCUT_BINDINGS)) {
        RemoteShortcutBindings.decode(this[SettingsRepository.Keys.REMOTE_SHORTCUT_BINDINGS].orEmpty())
    } else {
        RemoteShortcutBindings.defaults
    }
    this[SettingsRepository.Keys.REMOTE_SHORTCUT_BINDINGS] =
        RemoteShortcutBindings.encode(RemoteShortcutBindings.replace(current, binding))
}
