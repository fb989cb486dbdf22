package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity

// Streams the whole live list in a single request without a category filter,
// adding channels as they arrive.
internal suspend fun streamLiveChannels(
    syncer: XtreamSyncer,
    entity: SourceEntity,
    toChannel: (
        id: String, categoryId: String?, title: String, streamUrl: String,
        logoUrl: String?, sourceOrder: Int, isHd: Boolean, addedAt: Int, streamId: String?,
    ) -> ChannelEntity,
    add: suspend (ChannelEntity) -> Unit,
) = syncer.xtream.streamLive(
    entity,
    toChannel = toChannel,
    add = add,
    ignoreByteProgress = SyncSupport.ignoreByteProgress,
)
