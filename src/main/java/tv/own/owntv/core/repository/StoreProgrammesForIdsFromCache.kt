package tv.own.owntv.core.repository

import android.util.Log
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.withDetails
import tv.own.owntv.core.epg.FeedDedupe
import tv.own.owntv.core.parser.XmltvParser

/**
 * Stores programmes for the given XMLTV channel ids from the usable on-disk EPG
 * cache files. Each cached file is parsed on its own, so a file that fails to
 * parse is logged and skipped without affecting the others. Existing programmes
 * of a channel are cleared for all cache-backed sources before the new rows are
 * upserted in chunks.
 *
 * Returns true when the id set is empty or at least one programme was stored.
 */
suspend fun EpgRepository.storeProgrammesForIdsFromCache(epgIds: Set<String>): Boolean = withContext(Dispatchers.IO) {
    // Blank-only ids are dropped, so such a set returns true.
    val wanted = epgIds
        .map { it.trim().lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
        .toHashSet()
    if (wanted.isEmpty()) return@withContext true
    val now = System.currentTimeMillis()
    val windowStart = now - 7L * 24 * 60 * 60 * 1000L
    val windowEnd = now + guideAheadMs()
    val pastCutoffFor = pastCutoff(now, windowStart)
    val files = context.cacheDir.listFiles()
        ?.filter {
            // Cache files older than 24 hours are not used
            isUsableEpgCache(it.name, it.length(), it.lastModified(), now, 86_400_000L)
        }
        ?: emptyList()
    if (files.isEmpty()) return@withContext false
    Log.d("EpgRepository", "Cached EPG channel filter ids=${wanted.size} files=${files.size}")
    val sources = files.mapNotNull { file ->
        epgCacheStoreId(file.name)?.let { storeId -> storeId to file }
    }
    val sourceIds = sources.map { it.first }
    // Keys keep the file's channel id casing, so ids differing only in case are cleared and stored
    // separately.
    val rowsByChannel = HashMap<String, MutableList<EpgProgrammeEntity>>()
    for ((storeId, file) in sources) {
        var fileTotal = 0
        // Dedupe is per file, so the same programme found in two files is stored twice, under
        // different ids.
        val fileDedupe = FeedDedupe()
        // A parse failure skips only the rest of that file. Rows it added before failing stay in
        // rowsByChannel.
        runCatching {
            file.inputStream().use { input ->
                XmltvParser.parse(
                    input,
                    needChannel = { _, _, _ -> },
                    onProgramme = { channelId, startMs, endMs, title, desc, details ->
                        if (channelId.lowercase(Locale.ROOT) !in wanted) return@parse
                        fileTotal++
                        if (endMs < pastCutoffFor(channelId)) return@parse
                        if (startMs > windowEnd) return@parse
                        if (!fileDedupe.accept(channelId, startMs, endMs, title)) return@parse
                        rowsByChannel.getOrPut(channelId) { mutableListOf() } += EpgProgrammeEntity(
                            sourceId = storeId,
                            epgChannelId = channelId,
                            startMs = startMs,
                            stopMs = endMs,
                            title = title.orEmpty(),
                            description = desc,
                        ).withDetails(details)
                    },
                    only = wanted,
                )
            }
        }.onFailure { e ->
            Log.w("EpgRepository", "cacheFill parse failed storeId=$storeId (other sources unaffected)", e)
        }
    }
    var total = 0
    for ((channelId, channelRows) in rowsByChannel) {
        if (channelRows.isEmpty()) continue
        // Clear the channel for every cache-backed source before inserting its rows
        epgDao.clearChannelForSources(channelId, sourceIds)
        // For example, 1,234 rows make three upserts of 500, 500 and 234.
        channelRows.chunked(500).forEach { epgDao.upsertProgrammes(it) }
        total += channelRows.size
    }
    total > 0
}
