package tv.own.owntv.core.settings

/** What a profile opens on at start. Stored by name under `startup_mode_<profileId>`. */
enum class StartupMode { HOME, LAST_CHANNEL, SPECIFIC_CHANNEL }
