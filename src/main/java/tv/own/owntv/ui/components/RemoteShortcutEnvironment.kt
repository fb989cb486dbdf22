package tv.own.owntv.ui.components

import tv.own.owntv.core.settings.RemoteShortcutAction

/** The shell's handling of remote shortcut actions, handed to screens (the player's HUD) for the actions they do not handle themselves. */
class RemoteShortcutEnvironment(val dispatch: (RemoteShortcutAction) -> Unit)
