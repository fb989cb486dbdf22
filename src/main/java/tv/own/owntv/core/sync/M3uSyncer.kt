/*
 * Reads a playlist, by URL or file path, and writes its entries as channels, movies and series
 * rows of one source. `sync` builds all the shared state: stored hashes, key counters, seen-key
 * sets, category maps and buffers. It hands that state to the header parser's entry callback and
 * to the top-level flush functions as plain parameters, with mutable counters in `Ref` holders.
 * Every flush first writes the queued categories, so new rows find their category ids.
 * `splitByHash` then compares each row's content hash with the stored one to choose insert, update
 * or nothing. Pruning runs only after the whole playlist has been read and flushed.
 */
package tv.own.owntv.core.sync

import java.io.File
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ContentHashProjection
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.drm.DrmConfig
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.network.StreamHeaders
import tv.own.owntv.core.parser.M3uParser
import tv.own.owntv.core.player.ManifestType

/**
 * Syncs an M3U playlist (by URL or local path) into the catalogue: live entries become channels,
 * `vod`/`movie` entries movies, and `series` entries are gathered into shows whose episodes are
 * split from the names (S01E02, 1x02). Rows are keyed by a stable key per entry, written only when
 * their content hash changed, and rows and groups the playlist no longer lists are pruned.
 */
class M3uSyncer(
    private val http: HttpClient,
    val m3u: M3uParser,
    val channelDao: ChannelDao,
    val movieDao: MovieDao,
    val seriesDao: SeriesDao,
    val categoryDao: CategoryDao,
) {
    /** One show gathered from its episode entries; the first entry fixes name, logo, group and [order]. */
    class M3uShowAccumulator(val name: String, val logo: String?, val group: String?, val order: Int) {
        /**
         * Filled as entries arrive; `flushSeries` turns them into episode rows under the show's
         * series id and folds each into the show's hash.
         */
        val episodes = ArrayList<M3uEpisodeRow>()
    }

    /**
     * Being a data class, its `hashCode` covers every field, so `flushSeries` sees a change in any
     * of them as a changed show.
     */
    data class M3uEpisodeRow(
        val season: Int,
        val episode: Int,
        val title: String,
        val streamUrl: String,
        val httpHeaders: String?,
        val drmConfig: String?,
        val manifestType: String?,
    )

    /** A live or movie entry waiting in its buffer, with its place in the playlist. */
    class PendingM3uChannel(val order: Int, val entry: tv.own.owntv.core.parser.M3uEntry)

    /** An entry name split into show, season, episode (0 when none is given) and episode title. */
    data class ParsedEpisode(val show: String, val season: Int, val episode: Int, val title: String?)

    /**
     * Items written by one sync, the guide URL the playlist's header names, and the categories that
     * a sync of a source synced before added.
     */
    data class Result(val channels: Int, val movies: Int, val series: Int, val guideUrl: String?, val newCategories: List<CategoryEntity>)

    /**
     * Runs on the IO dispatcher; the counts in the result are entries flushed, whether or not
     * their rows changed.
     */
    suspend fun sync(source: SourceEntity, progress: SyncCounters): Result = withContext(Dispatchers.IO) {
        /**
         * Captured so the top-level flush functions can call `ensureActive` and stop between
         * chunks once the sync is cancelled.
         */
        val ctx = coroutineContext
        /**
         * A source never synced loads no stored hashes, so every row is an insert. It also skips
         * pruning and reports no new categories.
         */
        val freshSource = source.lastSyncAt == null
        val storedCategories = categoryDao.forSourceOnce(source.id)
        /**
         * Keyed by type and group name, so a group named the same under live and movies maps to
         * two categories.
         */
        val groupToCategoryId = HashMap<Pair<MediaType, String>, Long>()
        storedCategories.forEach { groupToCategoryId[it.type to it.name] = it.id }
        val seenGroupsByType = HashMap<MediaType, Set<String>>()
        val pendingCategoryKeys = LinkedHashSet<Pair<MediaType, String>>()
        val pendingCategories = ArrayList<CategoryEntity>()
        val newCategoriesByType = HashMap<MediaType, List<CategoryEntity>>()
        /**
         * New categories sort after the stored ones: stored sort orders 0 to 4 give the first new
         * one 5; with none stored it starts at 0.
         */
        val categoryOrder = Ref.IntRef().apply { element = storedCategories.maxOfOrNull { it.sortOrder + 1 } ?: 0 }

        /**
         * Wrapped in an `ObjectRef` so the flush functions read the map through `element`.
         */
        fun stored(rows: List<ContentHashProjection>) = Ref.ObjectRef<Map<String, StoredRow>>().apply {
            element = rows.associate { it.remoteId to StoredRow(it.id, it.contentHash) }
        }
        val channelHashes = stored(if (freshSource) emptyList() else ChannelHashLookup(this@M3uSyncer)(source.id))
        val movieHashes = stored(if (freshSource) emptyList() else MovieHashLookup(this@M3uSyncer)(source.id))
        val seriesHashes = stored(if (freshSource) emptyList() else seriesHashLookup(this@M3uSyncer, source.id))

        val order = Ref.IntRef()
        /**
         * Chunk bound passed to the entry callback; larger for a fresh source, where no stored
         * hash needs comparing.
         */
        val chunkSize = if (freshSource) 2000 else 500
        val buffer = ArrayList<PendingM3uChannel>()
        val movieBuffer = ArrayList<PendingM3uChannel>()
        val seriesAccumulator = LinkedHashMap<String, M3uShowAccumulator>()
        val pendingEpisodeRows = Ref.IntRef()
        val processed = Ref.IntRef()
        val moviesProcessed = Ref.IntRef()
        val seriesProcessed = Ref.IntRef()
        /**
         * Separate repeat counters for the stable keys and for the legacy stream-URL keys, per
         * kind, so repeats are numbered independently.
         */
        val channelKeyCounters = HashMap<String, Int>()
        val legacyChannelKeyCounters = HashMap<String, Int>()
        val movieKeyCounters = HashMap<String, Int>()
        val legacyMovieKeyCounters = HashMap<String, Int>()
        /**
         * Every key met in this pass, changed or not; pruning keeps exactly these.
         */
        val seenChannelKeys = HashSet<String>()
        val seenMovieKeys = HashSet<String>()
        val seenSeriesKeys = HashSet<String>()
        /**
         * Show key to its series row id once written or found stored in this pass, so later slices
         * append episodes to that row.
         */
        val flushedShows = HashMap<String, Long>()
        /**
         * Running episode hash per show, carried from one slice of the pass to the next.
         */
        val flushedShowHashes = HashMap<String, Int>()

        /**
         * The stream is closed by `use` once the header parser returns; the callback gets every
         * entry together with all the shared state.
         */
        val header = open(source).use { stream ->
            HeaderParser(this@M3uSyncer) { e ->
                onEntry(
                    e, seriesAccumulator, pendingEpisodeRows, movieBuffer, order, chunkSize, buffer, seenGroupsByType,
                    groupToCategoryId, pendingCategoryKeys, pendingCategories, source, categoryOrder, ctx, this@M3uSyncer,
                    seriesProcessed, progress, freshSource, newCategoriesByType, seriesHashes, seenSeriesKeys, flushedShows,
                    flushedShowHashes, moviesProcessed, movieKeyCounters, seenMovieKeys, legacyMovieKeyCounters, movieHashes,
                    processed, channelKeyCounters, seenChannelKeys, legacyChannelKeyCounters, channelHashes,
                )
            }(stream)
        }
        /**
         * Writes the entries still buffered below the chunk bound.
         */
        flushChannels(
            buffer, ctx, this@M3uSyncer, processed, source, progress, pendingCategories, pendingCategoryKeys, freshSource,
            newCategoriesByType, groupToCategoryId, channelKeyCounters, seenChannelKeys, legacyChannelKeyCounters, channelHashes,
        )
        flushMovies(
            movieBuffer, ctx, this@M3uSyncer, moviesProcessed, source, progress, pendingCategories, pendingCategoryKeys,
            freshSource, newCategoriesByType, groupToCategoryId, movieKeyCounters, seenMovieKeys, legacyMovieKeyCounters, movieHashes,
        )
        /**
         * `force` writes the remaining shows even below `SERIES_EPISODE_FLUSH_ROWS`.
         */
        flushSeries(
            seriesAccumulator, ctx, this@M3uSyncer, seriesProcessed, source, pendingEpisodeRows, progress, pendingCategories,
            pendingCategoryKeys, freshSource, newCategoriesByType, groupToCategoryId, seriesHashes, seenSeriesKeys,
            flushedShows, flushedShowHashes, force = true,
        )
        // The whole playlist was read: what it no longer lists goes, user data on other tables stays.
        if (!freshSource) {
            // Each kind deletes the stored remote ids that this pass did not see.
            prune(ChannelRemoteIds(this@M3uSyncer)(source.id), seenChannelKeys) { ChannelRemoteIdsDeleter(this@M3uSyncer)(source.id, it) }
            prune(MovieRemoteIds(this@M3uSyncer)(source.id), seenMovieKeys) { MovieRemoteIdsDeleter(this@M3uSyncer)(source.id, it) }
            prune(SeriesRemoteIds(this@M3uSyncer)(source.id), seenSeriesKeys) { SeriesRemoteIdsDeleter(this@M3uSyncer)(source.id, it) }
            seriesDao.deleteOrphanEpisodes()
            // A stored category goes when its name was not seen for its own type. For example,
            // "Action" seen only as a live group removes a stored movie category "Action".
            val gone = storedCategories.filter { it.name !in seenGroupsByType[it.type].orEmpty() }.map { it.id }
            if (gone.isNotEmpty()) categoryDao.deleteByIds(gone)
        }
        /**
         * `newCategoriesByType` stays empty on a fresh source, so only a source synced before
         * reports added groups.
         */
        Result(processed.element, moviesProcessed.element, seriesProcessed.element, header.urlTvg, newCategoriesByType.values.flatten())
    }

    private suspend fun prune(stored: List<String>, seen: Set<String>, delete: suspend (List<String>) -> Unit) {
        // Deletes in lists of at most 500: 1,200 gone keys make three calls of 500, 500 and 200.
        stored.filter { it !in seen }.chunked(500).forEach { delete(it) }
    }

    /** The playlist: an http(s) URL fetched with the source's user agent and referer, else a local file. */
    private fun open(source: SourceEntity): InputStream {
        val url = source.url.trim()
        // A value without a scheme separator is read as a local file path.
        if (!url.contains("://")) return File(url).inputStream()
        val request = Request.Builder().url(url).apply {
            // Blank user agent or referer values send no header.
            source.userAgent?.ifBlank { null }?.let { header("User-Agent", it) }
            source.httpReferer?.ifBlank { null }?.let { header("Referer", it) }
        }.build()
        val response = http.client.newCall(request).execute()
        // The response is closed only on failure. On success its body stream is returned and the
        // caller closes it.
        if (!response.isSuccessful) {
            response.close()
            throw HttpClient.HttpStatusException(response.code, url)
        }
        return response.body.byteStream()
    }

    companion object {
        /** Episode rows held across all shows before they are written. */
        const val SERIES_EPISODE_FLUSH_ROWS = 2000

        /**
         * Lazy show prefix, optional separators, then S with 1 to 3 digits and E with 1 to 4
         * digits. "Show Name S01E02 - Pilot" gives show "Show Name", season 1, episode 2 and rest
         * " - Pilot".
         */
        private val SEASON_EPISODE = Regex("""^(.*?)[\s._\-|:]*\b[Ss](\d{1,3})[\s._-]*[Ee](\d{1,4})\b(.*)$""")
        /**
         * Fallback form: "Show 1x02 Title" gives season 1, episode 2. The `\b` needs a word
         * boundary before the digits, so "Show1x02" does not match.
         */
        private val CROSS = Regex("""^(.*?)[\s._\-|:]*\b(\d{1,2})x(\d{1,3})\b(.*)$""")

        fun parseM3uEpisode(name: String): ParsedEpisode {
            // No match gives the whole trimmed name as the show, season 1, episode 0 and no title.
            val m = SEASON_EPISODE.find(name) ?: CROSS.find(name)
                ?: return ParsedEpisode(name.trim(), 1, 0, null)
            val (show, season, episode, rest) = m.destructured
            // Leading separators are stripped from the rest, so " - Pilot" becomes "Pilot"; an
            // empty rest becomes null.
            val title = rest.trim().trimStart('-', ':', '|', '.', '_').trim().ifEmpty { null }
            // A name with no text before the marker, such as "S01E02", keeps the whole name as the
            // show.
            return ParsedEpisode(show.trim().ifEmpty { name.trim() }, season.toInt(), episode.toInt(), title)
        }

        /** [base], or `base#n` for its n-th repeat within one pass. */
        internal fun nthKey(base: String, counters: HashMap<String, Int>): String {
            // "a", "a", "a" in one pass give "a", "a#2", "a#3". Counters are per pass, so keys
            // stay stable while repeats keep their order.
            val n = (counters[base] ?: 0) + 1
            counters[base] = n
            return if (n == 1) base else "$base#$n"
        }
    }
}

/** Notes [group] as seen for [type], and queues it as a new category unless it is stored or queued. */
internal fun queueCategory(
    seenGroupsByType: HashMap<MediaType, Set<String>>,
    groupToCategoryId: HashMap<Pair<MediaType, String>, Long>,
    pendingCategoryKeys: LinkedHashSet<Pair<MediaType, String>>,
    pendingCategories: ArrayList<CategoryEntity>,
    source: SourceEntity,
    sortOrder: Ref.IntRef,
    type: MediaType,
    group: String,
) {
    val seen = seenGroupsByType[type].orEmpty()
    // The set is replaced by a copy with the group added, not changed in place.
    if (group !in seen) seenGroupsByType[type] = seen + group
    val key = type to group
    // Stored groups are skipped; `add` returning false means the group is already queued.
    if (key in groupToCategoryId || !pendingCategoryKeys.add(key)) return
    // The sort order is taken and then incremented, so queued categories number consecutively.
    pendingCategories += CategoryEntity(sourceId = source.id, type = type, remoteId = group, name = group, sortOrder = sortOrder.element++)
}

/** Writes the queued categories, so the rows about to be written find their category ids. */
private suspend fun flushPendingCategories(
    syncer: M3uSyncer,
    pendingCategories: ArrayList<CategoryEntity>,
    pendingCategoryKeys: LinkedHashSet<Pair<MediaType, String>>,
    freshSource: Boolean,
    newCategoriesByType: HashMap<MediaType, List<CategoryEntity>>,
    groupToCategoryId: HashMap<Pair<MediaType, String>, Long>,
) {
    // Nothing queued means no insert call.
    if (pendingCategories.isEmpty()) return
    // Returned ids are matched to the queued categories by index.
    val ids = syncer.categoryDao.insertAll(pendingCategories)
    pendingCategories.forEachIndexed { i, c ->
        groupToCategoryId[c.type to c.name] = ids[i]
        // On a source synced before, these are the groups the provider added since.
        if (!freshSource) newCategoriesByType[c.type] = newCategoriesByType[c.type].orEmpty() + c.copy(id = ids[i])
    }
    // After clearing, these groups are found through `groupToCategoryId` and are never queued
    // again.
    pendingCategories.clear()
    pendingCategoryKeys.clear()
}

/** Splits [rows] (already hashed and keyed) into new ones and changed ones against the stored rows. */
private inline fun <E> splitByHash(
    rows: List<Triple<E, String, String>>,
    stored: Map<String, StoredRow>,
    hashOf: (E) -> Int,
    withIdAndHash: (E, Long, Int) -> E,
    fresh: MutableList<E>,
    changed: MutableList<E>,
) {
    // Each triple holds the row, its stable key and its legacy key.
    for ((row, key, legacyKey) in rows) {
        val hash = hashOf(row)
        // The stable key is tried first. The legacy key finds a row stored under the older keying;
        // its update then carries the stable key as remote id.
        val old = stored[key] ?: stored[legacyKey]
        // A row with an unchanged hash lands in neither list and is not written.
        when {
            // New rows get id 0, as a row not yet stored.
            old == null -> fresh += withIdAndHash(row, 0, hash)
            old.contentHash != hash -> changed += withIdAndHash(row, old.id, hash)
        }
    }
}

/**
 * Writes the buffered live entries as channels and empties the buffer.
 */
internal suspend fun flushChannels(
    buffer: ArrayList<M3uSyncer.PendingM3uChannel>,
    ctx: CoroutineContext,
    syncer: M3uSyncer,
    processed: Ref.IntRef,
    source: SourceEntity,
    progress: SyncCounters,
    pendingCategories: ArrayList<CategoryEntity>,
    pendingCategoryKeys: LinkedHashSet<Pair<MediaType, String>>,
    freshSource: Boolean,
    newCategoriesByType: HashMap<MediaType, List<CategoryEntity>>,
    groupToCategoryId: HashMap<Pair<MediaType, String>, Long>,
    keyCounters: HashMap<String, Int>,
    seenStableKeys: HashSet<String>,
    legacyKeyCounters: HashMap<String, Int>,
    storedByStableKey: Ref.ObjectRef<Map<String, StoredRow>>,
) {
    // An empty buffer does nothing, not even the cancellation check.
    if (buffer.isEmpty()) return
    ctx.ensureActive()
    // Categories go first so `groupToCategoryId` holds ids for this chunk's groups.
    flushPendingCategories(syncer, pendingCategories, pendingCategoryKeys, freshSource, newCategoriesByType, groupToCategoryId)
    val rows = buffer.map { p ->
        val e = p.entry
        // Name and group are joined by a NUL character, so "A" in group "BC" differs from "AB" in
        // group "C". Repeats get `#n`.
        val key = M3uSyncer.nthKey("${e.name}\u0000${e.groupTitle.orEmpty()}", keyCounters)
        // Recorded even when the row turns out unchanged, so pruning keeps it.
        seenStableKeys += key
        // Catchup is on when the catchup attribute is non-blank or more than zero days are given.
        val channel = ChannelEntity(
            sourceId = source.id,
            categoryId = e.groupTitle?.let { groupToCategoryId[MediaType.LIVE to it] },
            name = e.name,
            logoUrl = e.logo,
            streamUrl = e.streamUrl,
            epgChannelId = e.tvgId,
            number = e.tvgChno,
            remoteId = key,
            sortOrder = p.order,
            catchup = !e.catchup.isNullOrBlank() || (e.catchupDays ?: 0) > 0,
            catchupDays = e.catchupDays ?: 0,
            catchupSource = e.catchupSource,
            catchupType = e.catchup,
            httpHeaders = StreamHeaders.encode(e.headers),
            drmConfig = DrmConfig.encode(e.drm),
            manifestType = ManifestType.encode(e.manifestType),
            catchupCorrectionMin = e.catchupCorrectionMin,
        )
        // The legacy key is the stream URL, numbered per repeat like the stable key.
        Triple(channel, key, M3uSyncer.nthKey(e.streamUrl, legacyKeyCounters))
    }
    val fresh = ArrayList<ChannelEntity>()
    val changed = ArrayList<ChannelEntity>()
    // The hash includes the sort order, so moving an entry within the playlist rewrites its row.
    splitByHash(
        rows, storedByStableKey.element,
        { with(it) { SyncSupport.contentHash(categoryId, name, logoUrl, streamUrl, epgChannelId, number, remoteId, sortOrder, catchupDays, catchupSource, catchupType, httpHeaders, drmConfig, manifestType, catchupCorrectionMin) } },
        { c, id, hash -> c.copy(id = id, contentHash = hash) },
        fresh, changed,
    )
    if (fresh.isNotEmpty()) syncer.channelDao.insertAll(fresh)
    if (changed.isNotEmpty()) syncer.channelDao.updateAll(changed)
    // Counts every buffered entry, written or unchanged.
    processed.element += buffer.size
    progress.update(SyncPhase.LIVE, processed.element)
    buffer.clear()
}

/**
 * Same steps as `flushChannels`, for the buffered movie entries.
 */
internal suspend fun flushMovies(
    buffer: ArrayList<M3uSyncer.PendingM3uChannel>,
    ctx: CoroutineContext,
    syncer: M3uSyncer,
    moviesProcessed: Ref.IntRef,
    source: SourceEntity,
    progress: SyncCounters,
    pendingCategories: ArrayList<CategoryEntity>,
    pendingCategoryKeys: LinkedHashSet<Pair<MediaType, String>>,
    freshSource: Boolean,
    newCategoriesByType: HashMap<MediaType, List<CategoryEntity>>,
    groupToCategoryId: HashMap<Pair<MediaType, String>, Long>,
    keyCounters: HashMap<String, Int>,
    seenStableKeys: HashSet<String>,
    legacyKeyCounters: HashMap<String, Int>,
    storedByStableKey: Ref.ObjectRef<Map<String, StoredRow>>,
) {
    if (buffer.isEmpty()) return
    ctx.ensureActive()
    flushPendingCategories(syncer, pendingCategories, pendingCategoryKeys, freshSource, newCategoriesByType, groupToCategoryId)
    val rows = buffer.map { p ->
        val e = p.entry
        // Movies use their own counters, so a movie and a channel with the same name and group
        // both get the bare key.
        val key = M3uSyncer.nthKey("${e.name}\u0000${e.groupTitle.orEmpty()}", keyCounters)
        seenStableKeys += key
        val movie = MovieEntity(
            sourceId = source.id,
            categoryId = e.groupTitle?.let { groupToCategoryId[MediaType.MOVIE to it] },
            name = e.name,
            posterUrl = e.logo,
            streamUrl = e.streamUrl,
            remoteId = key,
            sortOrder = p.order,
            httpHeaders = StreamHeaders.encode(e.headers),
            drmConfig = DrmConfig.encode(e.drm),
            manifestType = ManifestType.encode(e.manifestType),
        )
        Triple(movie, key, M3uSyncer.nthKey(e.streamUrl, legacyKeyCounters))
    }
    val fresh = ArrayList<MovieEntity>()
    val changed = ArrayList<MovieEntity>()
    splitByHash(
        rows, storedByStableKey.element,
        { with(it) { SyncSupport.contentHash(categoryId, name, posterUrl, streamUrl, remoteId, sortOrder, httpHeaders, drmConfig, manifestType) } },
        { m, id, hash -> m.copy(id = id, contentHash = hash) },
        fresh, changed,
    )
    if (fresh.isNotEmpty()) insertAll(syncer.movieDao, fresh)
    if (changed.isNotEmpty()) updateAll(syncer.movieDao, changed)
    // Counts every buffered entry, written or unchanged.
    moviesProcessed.element += buffer.size
    progress.update(SyncPhase.MOVIES, moviesProcessed.element)
    buffer.clear()
}

/**
 * Writes the gathered shows and their episodes. A show first written in an earlier slice of this
 * pass gets its new episodes added; an unchanged show (same hash as stored) is left as it is.
 * Without [force], nothing is written until [M3uSyncer.SERIES_EPISODE_FLUSH_ROWS] rows are held.
 */
internal suspend fun flushSeries(
    seriesAccumulator: LinkedHashMap<String, M3uSyncer.M3uShowAccumulator>,
    ctx: CoroutineContext,
    syncer: M3uSyncer,
    seriesProcessed: Ref.IntRef,
    source: SourceEntity,
    pendingEpisodeRows: Ref.IntRef,
    progress: SyncCounters,
    pendingCategories: ArrayList<CategoryEntity>,
    pendingCategoryKeys: LinkedHashSet<Pair<MediaType, String>>,
    freshSource: Boolean,
    newCategoriesByType: HashMap<MediaType, List<CategoryEntity>>,
    groupToCategoryId: HashMap<Pair<MediaType, String>, Long>,
    seriesHashes: Ref.ObjectRef<Map<String, StoredRow>>,
    seenSeriesKeys: HashSet<String>,
    flushedShows: HashMap<String, Long>,
    flushedShowHashes: HashMap<String, Int>,
    force: Boolean,
) {
    // Nothing gathered means no write, even with `force`.
    if (seriesAccumulator.isEmpty()) return
    // Without `force` it waits for the threshold: 1,500 held rows return early, 2,000 write.
    if (!force && pendingEpisodeRows.element < M3uSyncer.SERIES_EPISODE_FLUSH_ROWS) return
    ctx.ensureActive()
    flushPendingCategories(syncer, pendingCategories, pendingCategoryKeys, freshSource, newCategoriesByType, groupToCategoryId)
    val dao = syncer.seriesDao
    val fresh = ArrayList<Pair<SeriesEntity, M3uSyncer.M3uShowAccumulator>>()
    val changed = ArrayList<Pair<SeriesEntity, M3uSyncer.M3uShowAccumulator>>()
    val episodes = ArrayList<EpisodeEntity>()
    // Builds episode entities for one show under the given series id.
    fun M3uSyncer.M3uShowAccumulator.episodeRows(seriesId: Long) = this.episodes.map {
        EpisodeEntity(
            seriesId = seriesId, seasonNumber = it.season, episodeNumber = it.episode, title = it.title, streamUrl = it.streamUrl,
            httpHeaders = it.httpHeaders, drmConfig = it.drmConfig, manifestType = it.manifestType,
        )
    }
    var shows = 0
    for ((showKey, acc) in seriesAccumulator) {
        seenSeriesKeys += showKey
        // Folds onto the hash left by earlier slices, so a show split across slices hashes all its
        // episodes in playlist order. A first slice starting from 0 with one row r gives
        // `hash(r)`.
        val episodesHash = acc.episodes.fold(flushedShowHashes[showKey] ?: 0) { h, row -> 31 * h + row.hashCode() }
        flushedShowHashes[showKey] = episodesHash
        val writtenId = flushedShows[showKey]
        // A show already written or found stored in this pass only adds episodes. It is not
        // counted again and its series row is not rewritten.
        if (writtenId != null) {
            // Later episodes of a show this pass already wrote.
            episodes += acc.episodeRows(writtenId)
            dao.setContentHash(writtenId, episodesHash)
            continue
        }
        // Counts only shows met for the first time in this pass.
        shows++
        val row = SeriesEntity(
            sourceId = source.id,
            categoryId = acc.group?.let { groupToCategoryId[MediaType.SERIES to it] },
            name = acc.name,
            posterUrl = acc.logo,
            remoteId = showKey,
            sortOrder = acc.order,
        )
        // The row's fields and its episodes together decide whether the show changed.
        val hash = 31 * SyncSupport.contentHash(row.categoryId, row.name, row.posterUrl, row.sortOrder) + episodesHash
        val old = seriesHashes.element[showKey]
        when {
            old == null -> fresh += row.copy(contentHash = hash) to acc
            old.contentHash != hash -> changed += row.copy(id = old.id, contentHash = hash) to acc
        }
        // Remembers the stored id so later slices of this pass append to that show.
        if (old != null) flushedShows[showKey] = old.id
    }
    if (fresh.isNotEmpty()) {
        // Returned ids are matched to the new shows by index; the remote id is the show key.
        val ids = dao.insertSeriesReturningIds(fresh.map { it.first })
        fresh.forEachIndexed { i, (row, acc) ->
            flushedShows[row.remoteId!!] = ids[i]
            episodes += acc.episodeRows(ids[i])
        }
    }
    if (changed.isNotEmpty()) {
        updateSeriesEntries(dao, changed.map { it.first })
        // The episodes of changed shows are deleted and all held episodes inserted again.
        dao.deleteEpisodesOf(changed.map { it.first.id })
        changed.forEach { (row, acc) -> episodes += acc.episodeRows(row.id) }
    }
    // One insert for the episodes of all shows in this slice.
    if (episodes.isNotEmpty()) dao.insertEpisodes(episodes)
    seriesProcessed.element += shows
    progress.update(SyncPhase.SERIES, seriesProcessed.element)
    // Emptying the map and the row count starts the next slice from zero.
    seriesAccumulator.clear()
    pendingEpisodeRows.element = 0
}
