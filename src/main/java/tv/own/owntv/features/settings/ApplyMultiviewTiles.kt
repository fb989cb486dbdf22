/*
 * Stores the multiview tile count, first recording warning acceptance when asked.
 */
package tv.own.owntv.features.settings

internal suspend fun SettingsViewModel.applyMultiviewTiles(
    acceptWarning: Boolean,
    tiles: Int,
) {
    if (acceptWarning) settings.setMultiviewWarningAccepted(true)
    settings.setMultiviewTiles(tiles)
}
