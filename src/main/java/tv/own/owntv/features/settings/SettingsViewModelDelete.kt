package tv.own.owntv.features.settings

import android.util.Log
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.entity.SourceEntity

internal suspend fun SettingsViewModel.deleteSource(source: SourceEntity) {
    Log.d("OwnTVHome", "delete sourceId=${source.id}")
    // Marks the id as deleting; the finally removes it even on failure or cancellation.
    _deletingSourceIds.value = _deletingSourceIds.value + source.id
    try {
        // Cancel pending sync work and drop cached auth before the row is deleted.
        catalogSyncScheduler.cancelSync(source.id)
        stalkerAuth.invalidate(source)
        // The deletion itself runs to completion even if the caller is cancelled.
        withContext(NonCancellable) { deleteSourceAndRefresh(source) }
    } finally {
        // Removes only this id, so other deletions in progress stay marked.
        _deletingSourceIds.value = _deletingSourceIds.value - source.id
    }
}
