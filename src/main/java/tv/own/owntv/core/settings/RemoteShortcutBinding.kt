package tv.own.owntv.core.settings

/** One remote key (Android key code) with its press kind, bound to an action. */
data class RemoteShortcutBinding(
    val keyCode: Int,
    val press: RemoteShortcutPress,
    val action: RemoteShortcutAction,
)
