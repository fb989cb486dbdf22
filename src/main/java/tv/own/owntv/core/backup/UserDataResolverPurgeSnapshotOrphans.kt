/*
 * Turns snapshot rows into typed keys, then deletes the matching orphan rows from each table.
 * "fav", "prog", "his" and "sort" rows are purged one key at a time, while "order" and "member"
 * rows are grouped by snapshotPurgeBatches and purged per batch of item ids.
 */
package tv.own.owntv.core.backup

import org.json.JSONArray
import tv.own.owntv.core.model.MediaType

internal suspend fun UserDataResolver.purgeSnapshotOrphans(snapshot: JSONArray) {
    val list = (0 until snapshot.length()).mapNotNull { i ->
        val o = snapshot.getJSONObject(i)
        // A missing "t", or a value that is not a MediaType name, drops only this row instead of
        // aborting the whole purge.
        val type = runCatching { MediaType.valueOf(o.getString("t")) }.getOrNull() ?: return@mapNotNull null
        SnapshotRow(o.optString("kind"), o.getLong("p"), type, o.getLong("oid"))
    }
    // Kinds not listed here fall through with no action; "sort" is purged by profile and item
    // only, without the type.
    list.forEach { k ->
        when (k.kind) {
            "fav" -> favoriteDao.purgeSnapshotOrphan(k.profileId, k.type, k.itemId)
            "prog" -> progressDao.purgeSnapshotOrphan(k.profileId, k.type, k.itemId)
            "his" -> historyDao.purgeSnapshotOrphan(k.profileId, k.type, k.itemId)
            "sort" -> seriesSortOrderDao.purgeSnapshotOrphan(k.profileId, k.itemId)
        }
    }
    // "order" and "member" rows are purged per batch of item ids
    snapshotPurgeBatches(list, setOf("order", "member")).forEach { batch ->
        when (batch.kind) {
            "order" -> contentOrderDao.purgeSnapshotOrphans(batch.profileId, batch.type, batch.itemIds)
            "member" -> customCategoryDao.purgeSnapshotOrphans(batch.profileId, batch.type, batch.itemIds)
        }
    }
}
