/*
 * Sorts each parsed playlist entry into series, movie or live handling by testing isSeries first,
 * then isVod, and treating everything else as live. Each branch first passes the entry's group
 * title, when present, to queueCategory under the matching media type. It then records the entry
 * in caller-owned state: episodes are grouped per show in seriesAccumulator, and movies and
 * channels are appended to their own buffers. All arguments are mutated in place and must live
 * across calls, and entries below a flush threshold are not written here.
 */
package tv.own.owntv.core.sync

import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlin.coroutines.CoroutineContext

import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.drm.DrmConfig
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.network.StreamHeaders
import tv.own.owntv.core.parser.M3uEntry
import tv.own.owntv.core.player.ManifestType

/**
 * Handles one parsed M3U entry: queues its category, adds it to the series, movie or live
 * buffer and flushes that buffer once it reaches its limit.
 */
internal suspend fun onEntry(e: M3uEntry, seriesAccumulator: LinkedHashMap<String, M3uSyncer.M3uShowAccumulator>, pendingEpisodeRows: Ref.IntRef, movieBuffer: ArrayList<M3uSyncer.PendingM3uChannel>, order: Ref.IntRef, chunkSize: Int, buffer: ArrayList<M3uSyncer.PendingM3uChannel>, seenGroupsByType: HashMap<MediaType, Set<String>>, groupToCategoryId: HashMap<Pair<MediaType, String>, Long>, pendingCategoryKeys: LinkedHashSet<Pair<MediaType, String>>, pendingCategories: ArrayList<CategoryEntity>, source: SourceEntity, categoryOrder: Ref.IntRef, ctx: CoroutineContext, syncer: M3uSyncer, seriesProcessed: Ref.IntRef, progress: SyncCounters, freshSource: Boolean, newCategoriesByType: HashMap<MediaType, List<CategoryEntity>>, seriesHashes: Ref.ObjectRef<Map<String, StoredRow>>, seenSeriesKeys: HashSet<String>, flushedShows: HashMap<String, Long>, flushedShowHashes: HashMap<String, Int>, moviesProcessed: Ref.IntRef, movieKeyCounters: HashMap<String, Int>, seenMovieKeys: HashSet<String>, legacyMovieKeyCounters: HashMap<String, Int>, movieHashes: Ref.ObjectRef<Map<String, StoredRow>>, processed: Ref.IntRef, channelKeyCounters: HashMap<String, Int>, seenChannelKeys: HashSet<String>, legacyChannelKeyCounters: HashMap<String, Int>, channelHashes: Ref.ObjectRef<Map<String, StoredRow>>) {
    // Branch order matters: an entry flagged as both series and VOD takes the series branch, and
    // an entry flagged as neither is filed as live.
    when {
        e.isSeries -> {
            // Entries without a group title are still stored; only the category step is skipped.
            e.groupTitle?.let { group ->
                queueCategory(
                    seenGroupsByType = seenGroupsByType,
                    groupToCategoryId = groupToCategoryId,
                    pendingCategoryKeys = pendingCategoryKeys,
                    pendingCategories = pendingCategories,
                    source = source,
                    sortOrder = categoryOrder,
                    type = MediaType.SERIES,
                    group = group,
                )
            }
            val parsed = M3uSyncer.parseM3uEpisode(e.name)
            // Shows are keyed case-insensitively with Locale.ROOT, so "Lost" and "LOST" share one
            // accumulator on any device locale, and the first spelling seen becomes the display
            // name.
            val showKey = parsed.show.lowercase(Locale.ROOT)
            val acc = seriesAccumulator.getOrPut(showKey) {
                // Built only for the first episode of a show, so a show takes one order index
                // however many episodes it has, and that first entry's logo and group are the ones
                // kept.
                M3uSyncer.M3uShowAccumulator(
                    parsed.show,
                    e.logo,
                    e.groupTitle,
                    order.element++,
                )
            }
            // An episode number of zero or less counts as missing, and the episode takes the next
            // slot in its season: with two earlier season-1 rows it becomes episode 3.
            val episodeNum = when {
                parsed.episode > 0 -> parsed.episode
                else -> acc.episodes.count { it.season == parsed.season } + 1
            }
            // Headers, DRM and manifest type are stored in encoded form, and a missing episode
            // title falls back to the show name.
            acc.episodes.add(
                M3uSyncer.M3uEpisodeRow(
                    parsed.season,
                    episodeNum,
                    parsed.title ?: parsed.show,
                    e.streamUrl,
                    StreamHeaders.encode(e.headers),
                    DrmConfig.encode(e.drm),
                    ManifestType.encode(e.manifestType),
                ),
            )
            // Write series in bounded slices once enough episode rows have piled up.
            pendingEpisodeRows.element += 1
            // The threshold counts episode rows across all shows, not shows; rows below it stay in
            // seriesAccumulator, and this call passes force = false.
            if (pendingEpisodeRows.element >= M3uSyncer.SERIES_EPISODE_FLUSH_ROWS) {
                flushSeries(
                    seriesAccumulator = seriesAccumulator,
                    ctx = ctx,
                    syncer = syncer,
                    seriesProcessed = seriesProcessed,
                    source = source,
                    pendingEpisodeRows = pendingEpisodeRows,
                    progress = progress,
                    pendingCategories = pendingCategories,
                    pendingCategoryKeys = pendingCategoryKeys,
                    freshSource = freshSource,
                    newCategoriesByType = newCategoriesByType,
                    groupToCategoryId = groupToCategoryId,
                    seriesHashes = seriesHashes,
                    seenSeriesKeys = seenSeriesKeys,
                    flushedShows = flushedShows,
                    flushedShowHashes = flushedShowHashes,
                    force = false,
                )
            }
        }

        e.isVod -> {
            e.groupTitle?.let { group ->
                queueCategory(
                    seenGroupsByType = seenGroupsByType,
                    groupToCategoryId = groupToCategoryId,
                    pendingCategoryKeys = pendingCategoryKeys,
                    pendingCategories = pendingCategories,
                    source = source,
                    sortOrder = categoryOrder,
                    type = MediaType.MOVIE,
                    group = group,
                )
            }
            // The index comes from the same counter used for shows and channels, so movies keep
            // their position in one shared sequence.
            val orderIndex = order.element++
            movieBuffer.add(M3uSyncer.PendingM3uChannel(orderIndex, e))
            // The flush uses the movie key counters, key set and stored hashes; a buffer still
            // below chunkSize waits for a later entry.
            if (movieBuffer.size >= chunkSize) {
                flushMovies(
                    buffer = movieBuffer,
                    ctx = ctx,
                    syncer = syncer,
                    moviesProcessed = moviesProcessed,
                    source = source,
                    progress = progress,
                    pendingCategories = pendingCategories,
                    pendingCategoryKeys = pendingCategoryKeys,
                    freshSource = freshSource,
                    newCategoriesByType = newCategoriesByType,
                    groupToCategoryId = groupToCategoryId,
                    keyCounters = movieKeyCounters,
                    seenStableKeys = seenMovieKeys,
                    legacyKeyCounters = legacyMovieKeyCounters,
                    storedByStableKey = movieHashes,
                )
            }
        }

        else -> {
            // Handles every entry that is neither series nor VOD, filed under the LIVE media type.
            e.groupTitle?.let { group ->
                queueCategory(
                    seenGroupsByType = seenGroupsByType,
                    groupToCategoryId = groupToCategoryId,
                    pendingCategoryKeys = pendingCategoryKeys,
                    pendingCategories = pendingCategories,
                    source = source,
                    sortOrder = categoryOrder,
                    type = MediaType.LIVE,
                    group = group,
                )
            }
            val orderIndex = order.element++
            buffer.add(M3uSyncer.PendingM3uChannel(orderIndex, e))
            // Same chunking as movies, but with the channel counters, key sets and hashes, so the
            // two kinds never share stable-key state.
            if (buffer.size >= chunkSize) {
                flushChannels(
                    buffer = buffer,
                    ctx = ctx,
                    syncer = syncer,
                    processed = processed,
                    source = source,
                    progress = progress,
                    pendingCategories = pendingCategories,
                    pendingCategoryKeys = pendingCategoryKeys,
                    freshSource = freshSource,
                    newCategoriesByType = newCategoriesByType,
                    groupToCategoryId = groupToCategoryId,
                    keyCounters = channelKeyCounters,
                    seenStableKeys = seenChannelKeys,
                    legacyKeyCounters = legacyChannelKeyCounters,
                    storedByStableKey = channelHashes,
                )
            }
        }
    }
}
