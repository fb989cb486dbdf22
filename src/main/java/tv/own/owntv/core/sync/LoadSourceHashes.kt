/*
 * Returns the source's stored row hashes, keyed by string, by asking the adapter with the source
 * id.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.SourceEntity

internal suspend fun loadSourceHashes(
    adapter: ContentAdapter<*>,
    s: SourceEntity
): Map<String, StoredRow> =
    adapter.loadHashes(s.id)
