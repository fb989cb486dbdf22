package tv.own.owntv.core.live

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.EpgShift
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.features.live.NowPlayingCacheMap

/**
 * Read-model for live programme data: the stored guide first, and for channels the guide does not
 * cover, the provider's own short EPG, remembered per channel for the "now playing" lines.
 */
class LiveEpgReader(
    val epgDao: EpgDao,
    sourceStore: EpgSourceStore,
    val sourceDao: SourceDao,
    private val xtream: XtreamClient,
    private val resolver: StreamUrlResolver,
) {
    val epgSourceStore: EpgSourceStore = sourceStore

    private val nowCache = NowPlayingCacheMap()
    private val providerCache = HashMap<Long, List<XtEpgEntry>>()

    /** The provider programme airing at [now] on [channelId], from the last provider read. */
    fun cachedNow(channelId: Long, now: Long): XtEpgEntry? = synchronized(nowCache) {
        nowCache[channelId]?.takeIf { it.startMs <= now && now < it.stopMs }
            ?: providerCache[channelId]?.firstOrNull { it.startMs <= now && now < it.stopMs }
    }

    /**
     * The provider's short EPG for [channel] (Xtream sources only), shifted for the channel. Empty
     * when the source has none or the request fails.
     */
    suspend fun providerProgrammes(
        channel: ChannelEntity,
        cust: SectionCustomizations,
        globalShiftMinutes: Int,
    ): List<EpgProgrammeEntity> = withContext(Dispatchers.IO) {
        val source = sourceDao.getById(channel.sourceId) ?: return@withContext emptyList()
        val streamId = channel.remoteId ?: return@withContext emptyList()
        if (source.type != SourceType.XTREAM) return@withContext emptyList()
        val entries = runCatching { xtream.shortEpg(source, streamId) }
            .onFailure { Log.w("OwnTVHome", "short EPG failed channelId=${channel.id}", it) }
            .getOrNull() ?: return@withContext emptyList()
        val now = System.currentTimeMillis()
        synchronized(nowCache) {
            providerCache[channel.id] = entries
            nowCache[channel.id] = entries.firstOrNull { it.startMs <= now && now < it.stopMs }
        }
        val shift = EpgShift.minutesFor(cust, channel, globalShiftMinutes)
        val key = channel.epgChannelId ?: streamId
        entries.map {
            EpgProgrammeEntity(
                sourceId = source.id,
                epgChannelId = key,
                startMs = it.startMs + shift * 60_000L,
                stopMs = it.stopMs + shift * 60_000L,
                title = it.title,
                description = it.description,
            )
        }
    }

    /** A stored programme in the provider-entry form the live screens read. */
    fun toXt(p: EpgProgrammeEntity): XtEpgEntry = XtEpgEntry(p.title, p.description, p.startMs, p.stopMs)
}
