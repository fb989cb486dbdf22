package tv.own.owntv.features.shell.components

/** Where Settings opens: the settings [group] to show first (null for the overview), and whether settings search starts open. */
data class SettingsStart(val group: Int? = null, val search: Boolean = false)
