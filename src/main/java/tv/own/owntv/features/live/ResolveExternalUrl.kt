/*
 * Resolves a channel's stream URL through its source; any failure is logged and yields null.
 */
package tv.own.owntv.features.live

import android.util.Log
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.SourceEntity

internal suspend fun LiveViewModel.resolveExternalUrl(
    source: SourceEntity?,
    channel: ChannelEntity,
): String? = runCatching {
    // A null source throws here, so it also ends in null.
    streamUrlResolver.resolve(source!!, channel.streamUrl)
}.onFailure { err ->
    Log.w("OwnTVHome", "stalker resolve failed channelId=${channel.id}", err)
}.getOrNull()
