/*
 * Starts runSemiAutoEpgSync with the model's EPG repository and source store.
 */
package tv.own.owntv.features.settings

import tv.own.owntv.core.database.entity.SourceEntity

internal suspend fun syncPendingEpg(entity: SourceEntity?, model: SettingsViewModel) {
    // Each value the callback reports is written into model._epgSync.
    runSemiAutoEpgSync(entity, model.epgRepository, model.epgSourceStore) { model._epgSync.value = it }
}
