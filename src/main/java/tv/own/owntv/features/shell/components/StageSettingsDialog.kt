package tv.own.owntv.features.shell.components

/** The popups the settings page opens over itself: the navigation layout and the mini player. */
internal enum class StageSettingsDialog { NAVIGATION, MINI_PLAYER }
