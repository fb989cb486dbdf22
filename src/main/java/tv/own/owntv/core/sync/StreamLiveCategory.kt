package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.parser.XtCategory

// Streams the live channels of one category.
internal suspend fun streamLiveCategory(
    syncer: XtreamSyncer,
    entity: SourceEntity,
    toChannel: (
        id: String, categoryId: String?, title: String, streamUrl: String,
        logoUrl: String?, sourceOrder: Int, isHd: Boolean, addedAt: Int, streamId: String?,
    ) -> ChannelEntity,
    category: XtCategory,
    add: suspend (ChannelEntity) -> Unit,
) = syncer.xtream.streamLive(entity, category.id, toChannel, add, SyncSupport.ignoreByteProgress)
