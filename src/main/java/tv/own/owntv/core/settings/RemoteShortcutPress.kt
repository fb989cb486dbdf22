package tv.own.owntv.core.settings

/** A short press or a long (held) press of a remote key. */
enum class RemoteShortcutPress { SHORT, LONG }
