package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Has the same signature as LiveViewModel.loadArchiveStream, so that function can be bound to it
 * directly.
 */
internal typealias ArchiveStreamLoader = suspend (
    channel: ChannelEntity,
    epochSeconds: Long,
    playbackRequestKey: Int
) -> Long

// Bound reference to the view model's archive stream loader.
internal fun LiveViewModel.archiveStreamLoader(): ArchiveStreamLoader = this::loadArchiveStream
