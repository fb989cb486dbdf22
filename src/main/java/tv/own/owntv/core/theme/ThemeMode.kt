package tv.own.owntv.core.theme

/** Light or dark chrome; SYSTEM follows the device night mode. Stored by name. */
enum class ThemeMode { DARK, LIGHT, SYSTEM }
