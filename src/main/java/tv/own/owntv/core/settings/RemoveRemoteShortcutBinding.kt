package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import tv.own.owntv.core.settings.SettingsRepository.Keys

/**
 * Removes a (key, press) binding if present. If no bindings are stored yet, starts from
 * [RemoteShortcutBindings.defaults] so the remaining default bindings are kept.
 */
internal fun MutablePreferences.removeRemoteShortcutBinding(keyCode: Int, press: RemoteShortcutPress) {
    val current =
        if (contains(Keys.REMOTE_SHORTCUT_BINDINGS)) {
            RemoteShortcutBindings.decode(this[Keys.REMOTE_SHORTCUT_BINDINGS].orEmpty())
        } else {
            RemoteShortcutBindings.defaults
        }
    // Every entry matching both key code and press is dropped, so duplicates go too; an absent
    // pair leaves the list unchanged.
    val next = current.filterNot { it.keyCode == keyCode && it.press == press }
    // Written even when nothing matched, so the defaults become stored bindings.
    this[Keys.REMOTE_SHORTCUT_BINDINGS] = RemoteShortcutBindings.encode(next)
}
