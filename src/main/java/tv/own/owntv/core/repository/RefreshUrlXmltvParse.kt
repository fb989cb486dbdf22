/*
 * Parses an XMLTV feed in one pass through a TeeInputStream over input and out. Channels go to
 * fillChannel and programmes go to handleProgramme, which share the caller's map, buffer, tracker
 * and counters. Rows left in buffer below chunkSize are not stored here and remain for the caller.
 */
package tv.own.owntv.core.repository

import java.io.FileOutputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.FeedDedupe
import tv.own.owntv.core.parser.XmltvParser

/** One sequential pass over the XMLTV stream, teed to [out] on the way through. */
internal suspend fun EpgRepository.parseXmltvStream(
    input: InputStream,
    out: FileOutputStream,
    needed: Set<String>?,
    channels: LinkedHashMap<String, EpgChannelEntity>,
    storeId: Long,
    pastCutoffFor: (String) -> Long,
    to: Long,
    feedDedupe: FeedDedupe,
    channelsWithProgrammes: HashSet<String>,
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
    // The parser reads from teed rather than input, so out receives the stream as it is consumed.
    val teed = EpgRepository.TeeInputStream(input, out)
    // needed is passed to the parser as only, and also to handleProgramme, which checks each
    // programme's trimmed, lowercased key against it.
    XmltvParser.parse(
        input = teed,
        needChannel = { id, name, icon -> fillChannel(channels, storeId, id, name, icon) },
        onProgramme = { channelId, startMs, stopMs, title, desc, details ->
            handleProgramme(
                channelId, startMs, stopMs, title, desc, details,
                pastCutoffFor, to, needed, feedDedupe, channelsWithProgrammes, storeId,
                hashTracker, buffer, inserted, updated, skipped, processedCount,
                chunkSize, writtenCount, onProgress, writeMs,
            )
        },
        only = needed,
    )
}
