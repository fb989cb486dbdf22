package tv.own.owntv.core.settings

import android.view.KeyEvent

/**
 * The stored form of the remote shortcuts: `keyCode:PRESS:ACTION` entries joined by `;`.
 */
object RemoteShortcutBindings {
    /** Used until the user changes a binding. */
    val defaults: List<RemoteShortcutBinding> = listOf(
        RemoteShortcutBinding(KeyEvent.KEYCODE_PROG_RED, RemoteShortcutPress.SHORT, RemoteShortcutAction.OPEN_GUIDE),
        RemoteShortcutBinding(KeyEvent.KEYCODE_PROG_GREEN, RemoteShortcutPress.SHORT, RemoteShortcutAction.OPEN_SUBTITLE_CONTROLS),
        RemoteShortcutBinding(KeyEvent.KEYCODE_PROG_YELLOW, RemoteShortcutPress.SHORT, RemoteShortcutAction.OPEN_AUDIO_CONTROLS),
        RemoteShortcutBinding(KeyEvent.KEYCODE_PROG_BLUE, RemoteShortcutPress.SHORT, RemoteShortcutAction.OPEN_ASPECT_CONTROLS),
        RemoteShortcutBinding(KeyEvent.KEYCODE_PAGE_UP, RemoteShortcutPress.SHORT, RemoteShortcutAction.PAGE_TOWARD_FIRST),
        RemoteShortcutBinding(KeyEvent.KEYCODE_PAGE_DOWN, RemoteShortcutPress.SHORT, RemoteShortcutAction.PAGE_TOWARD_LAST),
        RemoteShortcutBinding(KeyEvent.KEYCODE_MOVE_HOME, RemoteShortcutPress.SHORT, RemoteShortcutAction.JUMP_TO_FIRST),
        RemoteShortcutBinding(KeyEvent.KEYCODE_MOVE_END, RemoteShortcutPress.SHORT, RemoteShortcutAction.JUMP_TO_LAST),
    )

    /** Entries that don't parse (unknown press or action, bad key code) are skipped. */
    fun decode(raw: String): List<RemoteShortcutBinding> =
        raw.split(';').mapNotNull { entry ->
            val parts = entry.trim().split(':')
            if (parts.size != 3) return@mapNotNull null
            val keyCode = parts[0].toIntOrNull() ?: return@mapNotNull null
            val press = RemoteShortcutPress.entries.firstOrNull { it.name == parts[1] } ?: return@mapNotNull null
            val action = RemoteShortcutAction.entries.firstOrNull { it.name == parts[2] } ?: return@mapNotNull null
            RemoteShortcutBinding(keyCode, press, action)
        }

    fun encode(bindings: List<RemoteShortcutBinding>): String =
        bindings.joinToString(";") { "${it.keyCode}:${it.press.name}:${it.action.name}" }

    /** [binding] takes the place of any binding on the same key and press. */
    fun replace(current: List<RemoteShortcutBinding>, binding: RemoteShortcutBinding): List<RemoteShortcutBinding> =
        current.filterNot { it.keyCode == binding.keyCode && it.press == binding.press } + binding
}
