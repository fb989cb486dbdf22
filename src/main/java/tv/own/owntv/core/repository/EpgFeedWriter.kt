/*
 * Streams the guide feed into a temp file while an EpgRefreshLines handler parses it, then
 * finishes the work the handler leaves behind. The buffer, channel map, hash tracker, dedupe and
 * every Ref counter are owned by the caller and changed in place, and the handler shares the same
 * instances. The caller reads the written count, the write time and the completion flag after
 * write returns.
 */
package tv.own.owntv.core.repository

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.FeedDedupe

/**
 * Downloads the guide feed into [tmpFile] while the line handler fills [buffer];
 * afterwards flushes what is left in the buffer, stores the collected channels
 * and marks the parse as completed.
 */
internal class EpgFeedWriter(
    private val tmpFile: File,
    private val buffer: ArrayList<EpgProgrammeEntity>,
    private val writtenCount: Ref.IntRef,
    private val channels: LinkedHashMap<String, EpgChannelEntity>,
    private val repository: EpgRepository,
    private val writeMs: Ref.LongRef,
    private val storeId: Long,
    private val parseCompleted: Ref.BooleanRef,
    private val url: String,
    private val userAgent: String,
    private val needed: Set<String>?,
    private val pastCutoffFor: (String) -> Long,
    private val to: Long,
    private val feedDedupe: FeedDedupe,
    private val channelsWithProgrammes: HashSet<String>,
    private val hashTracker: ProgrammeHashTracker,
    private val inserted: Ref.IntRef,
    private val updated: Ref.IntRef,
    private val skipped: Ref.IntRef,
    private val processedCount: Ref.IntRef,
    private val chunkSize: Int,
    private val onProgress: (Int, Int) -> Unit,
    private val storeProgrammes: suspend (Ref.LongRef, Long, List<EpgProgrammeEntity>) -> Unit,
) {
    /**
     * Any exception thrown by the download or by either store call leaves parseCompleted false,
     * because the flag is set only on the last line.
     */
    suspend fun write() {
        // use closes the temp file before the leftover buffer and channels are written, even if
        // the download throws.
        FileOutputStream(tmpFile).use { fileOut ->
            repository.http.get(
                url = url,
                userAgent = userAgent,
                retries = 3,
                onLine = EpgRefreshLines(
                    out = fileOut,
                    needed = needed,
                    channels = channels,
                    storeId = storeId,
                    pastCutoffFor = pastCutoffFor,
                    to = to,
                    feedDedupe = feedDedupe,
                    channelsWithProgrammes = channelsWithProgrammes,
                    hashTracker = hashTracker,
                    buffer = buffer,
                    inserted = inserted,
                    updated = updated,
                    skipped = skipped,
                    processedCount = processedCount,
                    chunkSize = chunkSize,
                    writtenCount = writtenCount,
                    onProgress = onProgress,
                    repository = repository,
                    writeMs = writeMs,
                ),
            )
        }
        // Programmes still in the buffer when the feed ends are stored here. The size is read
        // before the store call, and toList hands over a copy, so clearing the shared buffer
        // afterwards cannot change the batch.
        if (buffer.isNotEmpty()) {
            val flushed = buffer.size
            storeProgrammes(writeMs, storeId, buffer.toList())
            // writtenCount counts rows passed to storeProgrammes, not rows the DAO actually
            // changed.
            writtenCount.element += flushed
            buffer.clear()
        }
        // Channels are upserted in one call, after every programme batch. Their time is added to
        // writeMs, so writeMs covers both programme and channel writes.
        if (channels.isNotEmpty()) {
            val channelStart = SystemClock.elapsedRealtime()
            repository.epgDao.upsertChannels(channels.values.toList())
            val channelMs = SystemClock.elapsedRealtime() - channelStart
            writeMs.element += channelMs
            Log.d("EpgRepository", "EPG channels store sourceId=$storeId rows=${channels.size} ms=$channelMs")
        }
        // A caller that sees true knows the download, the final flush and the channel store all
        // returned normally.
        parseCompleted.element = true
    }
}
