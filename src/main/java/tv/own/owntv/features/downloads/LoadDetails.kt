package tv.own.owntv.features.downloads

import tv.own.owntv.core.database.entity.DownloadEntity

/**
 * Resolves the [DownloadDetails] of each entity, looking up and caching
 * those whose id is not yet in [cache] (a missing result is cached too).
 * Entities without details are left out of the returned map.
 */
internal suspend fun DownloadsViewModel.loadDetails(
    entities: List<DownloadEntity>,
    cache: HashMap<Long, DownloadDetails?>,
): Map<Long, DownloadDetails> {
    val out = mutableMapOf<Long, DownloadDetails>()
    for (e in entities) {
        // containsKey separates a cached null from an absent id, so entities with no details are
        // looked up only once.
        val details = if (cache.containsKey(e.id)) cache[e.id] else lookUp(e).also { cache[e.id] = it }
        if (details != null) out[e.id] = details
    }
    return out
}
