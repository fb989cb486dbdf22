/*
 * Builds a ChannelEntity for one source from each portal channel and hands it to add, taking its
 * category from catMap and its sortOrder from a counter shared with the caller.
 */
package tv.own.owntv.core.sync

import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.stalker.StalkerClient

internal class SyncLiveEmit(
    private val s: SourceEntity,
    private val order: Ref.IntRef,
    private val fieldDiffSample: java.util.ArrayList<ChannelEntity>,
    private val add: suspend (ChannelEntity) -> Unit,
    private val catMap: Map<String, Long>
) : suspend (StalkerClient.Channel, String?) -> Unit {

    override suspend operator fun invoke(ch: StalkerClient.Channel, fallbackGenreId: String?) {
        // The channel's own genre is tried first, then the fallback if it is null or unmapped:
        // unmapped 7 with fallback 3 mapped to 12 gives 12, and neither mapped gives null.
        val catId = ch.genreId?.let { catMap[it] } ?: fallbackGenreId?.let { catMap[it] }
        val entity = ChannelEntity(
            sourceId = s.id,
            categoryId = catId,
            name = ch.name,
            logoUrl = ch.logo,
            streamUrl = ch.cmd,
            epgChannelId = ch.xmltvId ?: ch.id,
            number = ch.number?.toIntOrNull(),
            remoteId = ch.id,
            sortOrder = order.element++,
            catchup = ch.archive,
            catchupDays = ch.archiveDuration,
        )
        // Keep the first few built entities as a sample.
        if (fieldDiffSample.size < 3) fieldDiffSample.add(entity)
        add(entity)
    }
}
