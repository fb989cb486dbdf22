package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.SourceEntity

/**
 * Stored hashes for this source, exactly as the adapter loads them.
 */
private suspend fun loadSourceHashes(
    adapter: ContentAdapter<*>,
    s: SourceEntity
): Map<String, String> =
    adapter.loadHashes(s.id)
