/*
 * Deletes a source, clears the default source only if it was this one, then forces a TV home
 * refresh.
 */
package tv.own.owntv.features.settings

import tv.own.owntv.core.database.entity.SourceEntity

internal suspend fun SettingsViewModel.deleteSourceAndRefresh(source: SourceEntity) {
    sourceRepository.deleteSource(source)
    if (defaultSourceId.value == source.id) settings.setDefaultSource(-1L)
    refreshActiveTvHome(force = true)
}
