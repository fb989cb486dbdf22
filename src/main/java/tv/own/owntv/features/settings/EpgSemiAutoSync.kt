/*
 * Walks each guide URL that the repository derives for a source, reusing a store entry with the
 * same URL or adding one, then refreshes it and records the attempt in the store. Progress counts
 * items written by earlier URLs plus the current URL's running count. The result is Failed only
 * when every URL's refresh threw.
 */
package tv.own.owntv.features.settings

import java.util.concurrent.CancellationException
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.util.classifySyncFailure

/**
 * Semi-auto EPG sync: routes the guides derived from the provider through the shared [EpgSourceStore],
 * reporting approximate per-batch progress via [setState].
 *
 * Calls [EpgSourceStore.setSynced] after each attempt.
 */
internal suspend fun runSemiAutoEpgSync(
    source: SourceEntity?,
    epgRepository: EpgRepository,
    store: EpgSourceStore,
    setState: (EpgSyncUi) -> Unit,
) {
    val derived = if (source == null) emptyList() else epgRepository.guideUrls(source)
    // A null source or an empty URL list ends as Done without touching the store.
    if (source == null || derived.isEmpty()) {
        setState(EpgSyncUi.Done)
        return
    }

    setState(EpgSyncUi.Syncing(0))
    var total = 0
    var anySuccess = false
    var lastError: Exception? = null

    for (url in derived) {
        val existing = store.getAll().firstOrNull { it.url == url }

        val entry = existing ?: store.add(
            name = source.name,
            url = url,
            userAgent = source.userAgent,
        )

        // Taken before the refresh, so the recorded time marks when the attempt started, even on
        // failure.
        val attemptAtMs = System.currentTimeMillis()
        try {
            // Example: with 300 items already written and cumulative 50 here, progress shows 350.
            val written = epgRepository.refreshUrl(
                sourceId = entry.id,
                url = entry.url,
                userAgent = entry.userAgent,
            ) { _, cumulative ->
                setState(EpgSyncUi.Syncing(total + cumulative))
            }

            store.setSynced(entry.id, attemptAtMs, null)
            total += written
            anySuccess = true
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the sync instead of being stored as an error.
            throw e
        } catch (e: Exception) {
            store.setSynced(entry.id, attemptAtMs, e.message)
            lastError = e
        }
    }

    // One success hides earlier errors; otherwise the last error's message is classified.
    if (lastError != null && !anySuccess) {
        setState(
            EpgSyncUi.Failed(
                failure = classifySyncFailure(lastError.message, isLoadingMore = true),
            ),
        )
    } else {
        setState(EpgSyncUi.Done)
    }
}
