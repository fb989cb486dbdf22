/*
 * Filters one parsed programme by time window, channel set and feed dedupe, then uses its content
 * hash to classify it as an insert, an update or a skip. Kept rows go into a buffer owned by the
 * caller, which is flushed to storage at chunkSize. The Ref counters are updated in place, so
 * totals carry across calls.
 */
package tv.own.owntv.core.repository

import java.util.ArrayList
import java.util.HashSet
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.computeContentHash
import tv.own.owntv.core.database.entity.withDetails
import tv.own.owntv.core.epg.FeedDedupe
import tv.own.owntv.core.parser.EpgDetails

/** Filter + dedupe + hash-compare one programme, buffering or skipping it. */
@Suppress("LongParameterList")
internal suspend fun EpgRepository.handleProgramme(
    channelId: String,
    startMs: Long,
    stopMs: Long,
    title: String?,
    desc: String?,
    details: EpgDetails,
    pastCutoffFor: (String) -> Long,
    to: Long,
    needed: Set<String>?,
    feedDedupe: FeedDedupe,
    channelsWithProgrammes: HashSet<String>,
    storeId: Long,
    hashTracker: ProgrammeHashTracker,
    buffer: ArrayList<EpgProgrammeEntity>,
    inserted: Ref.IntRef,
    updated: Ref.IntRef,
    skipped: Ref.IntRef,
    processedCount: Ref.IntRef,
    chunkSize: Int,
    writtenCount: Ref.IntRef,
    onProgress: (channels: Int, processed: Int) -> Unit,
    writeMs: Ref.LongRef,
) {
    // Window cutoffs are per guide key, hence per programme.
    val key = channelId.trim().lowercase()
    // A programme that ends at or before its channel's past cutoff is dropped, and so is one that
    // starts at or after to.
    if (stopMs <= pastCutoffFor(key)) return
    if (startMs >= to) return
    // A null needed set lets every channel through.
    if (needed != null && key !in needed) return
    // Feed dedupe: a rejected programme is dropped without counting
    // toward processedCount.
    if (!feedDedupe.accept(key, startMs, stopMs, title)) return
    // Record that upstream delivered data for this channel.
    channelsWithProgrammes.add(key)
    val rawProgramme = EpgProgrammeEntity(
        sourceId = storeId,
        epgChannelId = key,
        startMs = startMs,
        stopMs = stopMs,
        title = title.orEmpty(),
        description = desc,
    ).withDetails(details)
    val hash = rawProgramme.computeContentHash()
    // New and WriteThrough both buffer the row as an insert. Changed carries the tracker's id, so
    // the stored row is overwritten. Unchanged buffers nothing.
    when (val decision = hashTracker.observe(key, startMs, hash)) {
        ProgrammeDecision.WriteThrough -> {
            buffer.add(rawProgramme.copy(contentHash = hash))
            inserted.element++
        }
        is ProgrammeDecision.New -> {
            buffer.add(rawProgramme.copy(contentHash = hash))
            inserted.element++
        }
        is ProgrammeDecision.Changed -> {
            buffer.add(rawProgramme.copy(id = decision.id, contentHash = hash))
            updated.element++
        }
        ProgrammeDecision.Unchanged -> skipped.element++
    }
    processedCount.element++
    if (buffer.size >= chunkSize) {
        // The size is captured before clear, and toList hands storage its own list, so clearing
        // the buffer leaves the written batch intact.
        val batchSize = buffer.size
        storeProgrammes(this, writeMs, storeId, buffer.toList())
        writtenCount.element += batchSize
        buffer.clear()
        onProgress(channelsWithProgrammes.size, processedCount.element)
    } else if (processedCount.element == 1 || processedCount.element % 500 == 0) {
        onProgress(channelsWithProgrammes.size, processedCount.element)
    }
}
