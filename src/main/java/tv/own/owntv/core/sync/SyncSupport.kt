/*
 * Each ContentAdapter binds one entity type's DAO calls and hash fields, so the generic write
 * steps run over channels, movies and series alike. A first sync writes through insertFresh; a
 * repeat sync starts asyncHashLoad and then upsertStable compares each row's hash with the stored
 * one. chunked batches streamed items into such a writer and can collect the provider ids seen,
 * the kind of set pruneRemoteIds takes. refreshCategories maps provider category ids to row ids
 * before items are written.
 */
package tv.own.owntv.core.sync

import android.util.Log
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ContentHashProjection
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.parser.XtCategory

/**
 * The steps the Xtream and Stalker syncers share: the row adapters, fresh inserts, hash-guarded
 * upserts, category refresh and pruning of what the provider no longer lists.
 */
class SyncSupport(
    private val categoryDao: CategoryDao,
    channelDao: ChannelDao,
    movieDao: MovieDao,
    seriesDao: SeriesDao,
) {
    /**
     * The channel adapter passes no per-category counts, deletes or id lookups. Its hash leaves
     * out id and contentHash, so only written fields decide whether a stored row is rewritten;
     * adding a field to the list changes every hash and rewrites all rows on the next sync.
     */
    val channelAdapter = ContentAdapter<ChannelEntity>(
        loadHashes = { ChannelContentHashesForSource(channelDao)(it).toStoredRows() },
        remoteIdOf = { it.remoteId.orEmpty() },
        hashOf = { with(it) { contentHash(categoryId, name, logoUrl, streamUrl, epgChannelId, number, remoteId, sortOrder, catchup, catchupDays, catchupSource, directSource) } },
        withIdAndHash = { c, id, hash -> c.copy(id = id, contentHash = hash) },
        insertAll = ChannelInsertAll(channelDao)::invoke,
        updateAll = ChannelUpdateAll(channelDao)::invoke,
        remoteIdsForSource = ChannelRemoteIdsForSource(channelDao)::invoke,
        remoteIdsInCategories = ChannelRemoteIdsInCategories(channelDao)::invoke,
        deleteByRemoteIds = ChannelDeleteByRemoteIds(channelDao)::invoke,
    )

    /**
     * Movies also hash streamUrl and containerExt, so a changed stream link alone makes the row
     * update.
     */
    val movieAdapter = ContentAdapter<MovieEntity>(
        loadHashes = { contentHashesForSource(movieDao, it).toStoredRows() },
        remoteIdOf = { it.remoteId.orEmpty() },
        hashOf = { with(it) { contentHash(categoryId, name, posterUrl, year, rating, plot, streamUrl, containerExt, remoteId, addedAt, sortOrder) } },
        withIdAndHash = { m, id, hash -> m.copy(id = id, contentHash = hash) },
        insertAll = { insertAll(movieDao, it) },
        updateAll = { updateAll(movieDao, it) },
        remoteIdsForSource = { remoteIdsForSource(movieDao, it) },
        remoteIdsInCategories = { source, categories -> remoteIdsInCategories(movieDao, source, categories) },
        deleteByRemoteIds = { source, ids -> deleteByRemoteIds(movieDao, source, ids) },
        countsByCategory = { countsByCategory(movieDao, it) },
        deleteForCategory = { movieDao.deleteForCategory(it) },
        remoteIdsForCategory = { source, category -> remoteIdsForCategory(movieDao, source, category) },
    )

    /**
     * The series hash has no stream fields: only metadata, category, remote id, added date or sort
     * order changes cause an update.
     */
    val seriesAdapter = ContentAdapter<SeriesEntity>(
        loadHashes = { fetchSeriesContentHashes(seriesDao, it).toStoredRows() },
        remoteIdOf = { it.remoteId.orEmpty() },
        hashOf = { with(it) { contentHash(categoryId, name, posterUrl, year, rating, plot, remoteId, addedAt, sortOrder) } },
        withIdAndHash = { s, id, hash -> s.copy(id = id, contentHash = hash) },
        insertAll = { seriesDao.insertSeries(it) },
        updateAll = { updateSeriesEntries(seriesDao, it) },
        remoteIdsForSource = { fetchSeriesRemoteIds(seriesDao, it) },
        remoteIdsInCategories = { source, categories -> fetchSeriesRemoteIdsInCategories(seriesDao, source, categories) },
        deleteByRemoteIds = { source, ids -> deleteSeriesByRemoteIds(seriesDao, source, ids) },
        countsByCategory = { countSeriesByCategory(seriesDao, it) },
        deleteForCategory = { seriesDao.deleteForCategory(it) },
        remoteIdsForCategory = { source, category -> fetchSeriesRemoteIdsForCategory(seriesDao, source, category) },
    )

    /** A source never synced: every row is new, nothing to compare. */
    suspend fun <E> insertFresh(rows: List<E>, adapter: ContentAdapter<E>): UpsertResult {
        // Each row is written with id 0 and its hash, so a later sync has a stored hash to
        // compare; an empty list skips the DAO call.
        if (rows.isNotEmpty()) adapter.insertAll(rows.map { adapter.withIdAndHash(it, 0, adapter.hashOf(it)) })
        // Counted as inserted, changed, unchanged: every row counts as inserted.
        return UpsertResult(rows.size, 0, 0)
    }

    /** Writes the rows whose hash differs from the stored one (keeping the stored id) and the new ones. */
    suspend fun <E> upsertStable(rows: List<E>, stored: Deferred<Map<String, StoredRow>>, adapter: ContentAdapter<E>): UpsertResult {
        // Suspends until the stored-hash load finishes; every later chunk then reads the same map.
        val hashes = stored.await()
        val fresh = ArrayList<E>()
        val changed = ArrayList<E>()
        for (row in rows) {
            val hash = adapter.hashOf(row)
            val old = hashes[adapter.remoteIdOf(row)]
            // An unknown remote id is inserted, a known one with another hash is updated under its
            // stored id, an equal hash is skipped. For 10 rows, 3 unknown and 2 with changed
            // hashes, this gives UpsertResult(3, 2, 5).
            when {
                old == null -> fresh += adapter.withIdAndHash(row, 0, hash)
                old.contentHash != hash -> changed += adapter.withIdAndHash(row, old.id, hash)
            }
        }
        if (fresh.isNotEmpty()) adapter.insertAll(fresh)
        if (changed.isNotEmpty()) adapter.updateAll(changed)
        return UpsertResult(fresh.size, changed.size, rows.size - fresh.size - changed.size)
    }

    /**
     * Gathers what [persist] produces into chunks of [flushAt], each written through [insert]. With
     * [seenRemoteIds] (a source synced before), repeats are dropped and the ids kept for pruning.
     * Returns true once [persist] ran to its end.
     */
    suspend fun <E> chunked(
        ctx: CoroutineContext,
        phase: SyncPhase,
        label: String,
        progress: SyncCounters,
        insert: suspend (List<E>) -> Any?,
        emitted: IntArray,
        seenRemoteIds: HashSet<String>?,
        remoteIdOf: (E) -> String,
        flushAt: Int,
        persist: suspend (add: suspend (E) -> Unit) -> Unit,
    ): Boolean {
        val chunk = ArrayList<E>(flushAt)
        suspend fun flush() {
            if (chunk.isEmpty()) return
            // insert gets a copy because chunk is cleared and refilled right after, so the list it
            // receives never changes under it.
            insert(ArrayList(chunk))
            emitted[0] += chunk.size
            chunk.clear()
            // Throttled to one emission per 250 ms while chunks stream in; the unthrottled update
            // after the final flush always shows the last count.
            progress.updateThrottled(phase, emitted[0])
        }
        try {
            persist { item ->
                ctx.ensureActive()
                // Without a seen set (a first sync) every item is kept; with one, add returns
                // false for a remote id already taken, so the repeat never reaches a chunk.
                if (seenRemoteIds == null || seenRemoteIds.add(remoteIdOf(item))) {
                    chunk += item
                    // With flushAt 500 and 1,234 kept items, writes go out at 500 and 1,000 and
                    // the last 234 in the final flush, leaving emitted at 1,234.
                    if (chunk.size >= flushAt) flush()
                }
            }
        } catch (e: Exception) {
            // A list cut short keeps the items read so far (their ids are already marked seen).
            if (e !is CancellationException) flush()
            // Rethrown after the flush, so the caller still sees the walk as incomplete;
            // cancellation skips the flush.
            throw e
        }
        flush()
        progress.update(phase, emitted[0])
        Log.d(TAG, "$label chunked write done rows=${emitted[0]}")
        return true
    }

    /** Loads the stored hashes alongside the category fetch. */
    fun asyncHashLoad(
        scope: CoroutineScope,
        label: String,
        sourceId: Long,
        load: suspend () -> Map<String, StoredRow>,
    ): Deferred<Map<String, StoredRow>> = scope.async {
        // A child of scope, so a failing load cancels that scope; the row count is logged once the
        // map is built.
        load().also { Log.d(TAG, "$label stored hashes sourceId=$sourceId rows=${it.size}") }
    }

    /** Inserts the new provider categories, renames and reorders the known ones; returns their row ids. */
    suspend fun refreshCategories(
        source: SourceEntity,
        type: MediaType,
        remoteCategories: List<XtCategory>,
        stats: SyncStatsCollector,
    ): CategoryRefresh {
        // Only this media type's categories of the source are compared, keyed by provider id.
        val stored = categoryDao.forSourceOnce(source.id).filter { it.type == type }.associateBy { it.remoteId }
        val ids = HashMap<String, Long>()
        val fresh = ArrayList<CategoryEntity>()
        val changed = ArrayList<CategoryEntity>()
        // Sort order is the position in the provider's list: for stored a at 0 and a provider list
        // [b, a] with the same names, b is inserted at 0 and a updated to 1.
        remoteCategories.forEachIndexed { i, c ->
            val old = stored[c.id]
            when {
                old == null -> fresh += CategoryEntity(sourceId = source.id, type = type, remoteId = c.id, name = c.name, sortOrder = i)
                old.name != c.name || old.sortOrder != i -> changed += old.copy(name = c.name, sortOrder = i).also { ids[c.id] = it.id }
                else -> ids[c.id] = old.id
            }
        }
        if (changed.isNotEmpty()) categoryDao.updateAll(changed)
        // Returned ids are matched to fresh by position, so insertAll must return them in list
        // order; remoteId was set from c.id when each row was built.
        if (fresh.isNotEmpty()) categoryDao.insertAll(fresh).forEachIndexed { i, id -> ids[fresh[i].remoteId!!] = id }
        // For MediaType.MOVIE the key is movie_categories; the count is the whole provider list.
        stats.processedCounts["${type.name.lowercase()}_categories"] = remoteCategories.size
        return CategoryRefresh(ids, remoteCategories.mapTo(HashSet()) { it.id })
    }

    /** Deletes the rows of the source whose provider id this sync did not see. */
    suspend fun pruneRemoteIds(
        label: String,
        sourceId: Long,
        seen: Set<String>,
        stats: SyncStatsCollector,
        remoteIdsForSource: suspend (Long) -> List<String>,
        deleteByRemoteIds: suspend (Long, List<String>) -> Unit,
    ) {
        // Every stored remote id not in seen is dropped, so an empty seen set removes all the
        // source's rows; this belongs only after a walk that saw the whole list.
        val gone = remoteIdsForSource(sourceId).filter { it !in seen }
        // 1,200 gone ids make three deletes of 500, 500 and 200.
        gone.chunked(PRUNE_CHUNK).forEach { deleteByRemoteIds(sourceId, it) }
        stats.processedCounts["${label.lowercase()}_pruned"] = gone.size
        if (gone.isNotEmpty()) Log.i(TAG, "$label pruned sourceId=$sourceId rows=${gone.size}")
    }

    /** Deletes the categories of [type] the provider no longer lists. */
    suspend fun pruneCategories(sourceId: Long, type: MediaType, seenRemoteIds: Set<String>, label: String, stats: SyncStatsCollector) {
        // Deleted by row id in a single call, without chunking.
        val gone = categoryDao.forSourceOnce(sourceId).filter { it.type == type && it.remoteId !in seenRemoteIds }.map { it.id }
        if (gone.isNotEmpty()) categoryDao.deleteByIds(gone)
        stats.processedCounts["${label.lowercase()}_categories_pruned"] = gone.size
    }

    companion object {
        private const val TAG = "SyncManager"
        private const val PRUNE_CHUNK = 500

        /** Byte progress of a list download, unused by the syncers. */
        val ignoreByteProgress: (Long) -> Unit = {}

        /** A hash of the written fields that stays the same from one run to the next. */
        internal fun contentHash(vararg fields: Any?): Int = fields.contentHashCode()

        /**
         * Keyed by remote id, the key upsertStable looks rows up by; a repeated remote id keeps
         * the last projection.
         */
        internal fun List<ContentHashProjection>.toStoredRows() = associate { it.remoteId to StoredRow(it.id, it.contentHash) }
    }
}
