/*
 * Looks up the startup mode setting for the given source id.
 */
package tv.own.owntv.features.settings

internal inline fun SettingsViewModel.transformStartupMode(sourceId: Long) =
    settings.startupMode(sourceId)
