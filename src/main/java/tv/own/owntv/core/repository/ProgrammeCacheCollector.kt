/*
 * Filters parser programme callbacks into caller-owned per-channel lists, keyed by normalised
 * channel id. Each accepted programme is also counted in foundHere.
 */
package tv.own.owntv.core.repository

import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.withDetails
import tv.own.owntv.core.epg.FeedDedupe
import tv.own.owntv.core.parser.EpgDetails

/** Collects programmes for [keys] that overlap the guide window and pass de-duplication. */
internal class ProgrammeCacheCollector(
    private val keys: HashSet<String>,
    private val pastCutoffFor: (String) -> Long,
    private val to: Long,
    private val feedDedupe: FeedDedupe,
    private val collected: HashMap<String, MutableList<EpgProgrammeEntity>>,
    private val storeId: Long,
    private val foundHere: Ref.IntRef,
) {
    suspend operator fun invoke(
        channelId: String,
        startMs: Long,
        stopMs: Long,
        title: String,
        desc: String,
        details: EpgDetails?,
    ) {
        // Trimming and lowercasing make " BBC1 " and "bbc1" the same key, so the entries in keys
        // must already be in this form.
        val key = channelId.trim().lowercase()
        // Keeps only programmes overlapping the window. With a cutoff of 1000 and to of 5000, a
        // programme stopping at 1000 is dropped, and one starting at 4999 is kept.
        if (key !in keys || stopMs <= pastCutoffFor(key) || startMs >= to) return
        // Dedupe runs only on programmes that passed the window check.
        if (!feedDedupe.accept(key, startMs, stopMs, title)) return
        // A null details value is replaced by EpgDetails.NONE.
        collected.getOrPut(key) { mutableListOf() } +=
            EpgProgrammeEntity(
                sourceId = storeId,
                epgChannelId = key,
                startMs = startMs,
                stopMs = stopMs,
                title = title,
                description = desc,
            ).withDetails(details ?: EpgDetails.NONE)
        foundHere.element++
    }
}
