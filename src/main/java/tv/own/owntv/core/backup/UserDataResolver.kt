package tv.own.owntv.core.backup

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SeriesSortOrderDao
import tv.own.owntv.core.database.dao.TombstoneDao
import tv.own.owntv.core.database.dao.UserDataKeyDao
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesSortOrderEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

/**
 * Lands favourites, history, resume points and manual orders from a backup or another device on this install's
 * items, found by source and provider id. Entries whose item has not synced yet wait in a pending
 * store and are resolved again after each catalogue sync. Entry fields: kind (fav, his, prog, order,
 * member, sort, tomb), p (profile), t (media type), s (source), rid (provider id), at (time), pos/dur
 * (resume point; pos is an order's or member's position), c (its context), sd/ed (a series' seasons and
 * episodes descending), srid (an episode's series), k (a tombstone's kind).
 */
class UserDataResolver(
    context: Context,
    internal val favoriteDao: FavoriteDao,
    internal val progressDao: ProgressDao,
    internal val historyDao: HistoryDao,
    internal val seriesSortOrderDao: SeriesSortOrderDao,
    internal val contentOrderDao: ContentOrderDao,
    internal val customCategoryDao: CustomCategoryDao,
    private val tombstoneDao: TombstoneDao,
    private val keys: UserDataKeyDao,
) {
    enum class Resolution { HANDLED, PENDING, REFUSED }

    private val store = context.applicationContext.pendingStore

    suspend fun addPending(entries: JSONArray) {
        store.edit { it.addPendingEntries(entries) }
    }

    /** Resolves the pending entries; those whose item is still missing stay pending. Returns how many remain. */
    suspend fun resolvePending(): Int {
        val entries = store.data.first()[PENDING_KEY]?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return 0
        val unresolved = JSONArray()
        resolveChunk(0, entries.length(), entries, tombstoneDao.count() > 0, unresolved, Ref.IntRef())
        store.edit { resolvePendingEdit(it, unresolved) }
        return unresolved.length()
    }

    /** Applies the tombstones among [entries]; returns how many removed or barred a row here. */
    suspend fun applyTombstones(entries: JSONArray): Int {
        val applied = Ref.IntRef()
        applyTombstoneRange(0, entries.length(), entries, applied)
        return applied.element
    }

    internal suspend fun resolveAndInsert(e: JSONObject, tombstonesPresent: Boolean): Resolution {
        val type = MediaType.valueOf(e.getString("t"))
        val pid = e.getLong("p")
        val sourceId = e.getLong("s")
        val id = localId(type, sourceId, e.optString("rid")) ?: return Resolution.PENDING
        val kind = e.getString("kind")
        val at = e.optLong("at", System.currentTimeMillis())
        // A row removed here after the entry was made stays removed.
        if (tombstonesPresent) {
            val deletedAt = tombstoneDao.deletedAt(pid, kind, tombstoneIdentity(type, id))
            if (deletedAt != null && deletedAt >= at) return Resolution.REFUSED
        }
        when (kind) {
            "fav" -> if (!favoriteDao.exists(pid, type, id)) favoriteDao.add(FavoriteEntity(pid, type, id, at, sourceId))
            "his" -> historyDao.record(WatchHistoryEntity(pid, type, id, at))
            "prog" -> {
                val seriesId = e.optString("srid").takeIf { it.isNotEmpty() }?.let { keys.seriesId(sourceId, it) }
                val pos = e.getLong("pos")
                val dur = e.getLong("dur")
                progressDao.insertIfAbsent(PlaybackProgressEntity(pid, type, id, seriesId, pos, dur, at))
                progressDao.updateIfNewer(pid, type, id, pos, dur, at)
            }
            "order" -> contentOrderDao.insertAll(listOf(ContentOrderEntity(pid, type, e.getString("c"), id, e.getInt("pos"))))
            "member" -> customCategoryDao.upsertMembers(listOf(CustomCategoryMemberEntity(0, pid, type, e.getString("c"), id, e.getInt("pos"))))
            "sort" -> seriesSortOrderDao.upsert(SeriesSortOrderEntity(pid, id, e.optBoolean("sd"), e.optBoolean("ed")))
            else -> return Resolution.REFUSED
        }
        return Resolution.HANDLED
    }

    /** Records the deletion here and removes the row when it is not newer than the deletion. */
    internal suspend fun applyTombstone(e: JSONObject): Boolean {
        val type = MediaType.valueOf(e.getString("t"))
        val pid = e.getLong("p")
        val id = localId(type, e.getLong("s"), e.optString("rid")) ?: return false
        val at = e.getLong("at")
        val kind = e.getString("k")
        tombstoneDao.record(pid, kind, tombstoneIdentity(type, id), at)
        when (kind) {
            "fav" -> favoriteDao.removeIfOlderThan(pid, type, id, at)
            "prog" -> progressDao.removeIfOlderThan(pid, type, id, at)
            "his" -> historyDao.removeIfOlderThan(pid, type, id, at)
            else -> return false
        }
        return true
    }

    private suspend fun localId(type: MediaType, sourceId: Long, remoteId: String): Long? {
        if (remoteId.isEmpty()) return null
        return when (type) {
            MediaType.LIVE -> keys.channelId(sourceId, remoteId)
            MediaType.MOVIE -> keys.movieId(sourceId, remoteId)
            MediaType.SERIES -> keys.seriesId(sourceId, remoteId)
            MediaType.EPISODE -> keys.episodeId(sourceId, remoteId)
        }
    }
}
