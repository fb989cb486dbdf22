/*
 * Orders subtitle cache entries by lastUsedEpochMs, newest first, by passing the two timestamps to
 * compareValues in reverse order.
 */
package tv.own.owntv.core.backup

import tv.own.owntv.core.database.entity.SubtitleCacheEntity

/** Sort by lastUsedAt descending. */
private class LastUsedAtDescending : Comparator<SubtitleCacheEntity> {
    /**
     * Example: a at 100 and b at 200 gives a positive result, so the newer b sorts first.
     */
    override fun compare(a: SubtitleCacheEntity, b: SubtitleCacheEntity): Int =
        compareValues(b.lastUsedEpochMs, a.lastUsedEpochMs)
}
