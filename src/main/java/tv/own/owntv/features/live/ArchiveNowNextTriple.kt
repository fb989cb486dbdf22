/*
 * Packs a channel and a nullable minute into a Triple whose third slot is always Unit; the Int
 * argument is dropped.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

internal class ArchiveNowNextTriple :
    suspend (ChannelEntity, Long?, Int) -> Triple<ChannelEntity, Long?, Unit> {
    override suspend operator fun invoke(channel: ChannelEntity, minute: Long?, third: Int) =
        Triple(channel, minute, Unit)
}
