/*
 * Reports true only when the video-bitrate property parses to a positive number.
 */
package tv.own.owntv.player

internal suspend fun OwnTVPlayer.hasVideoBitrate(
    player: OwnTVPlayer,
): Boolean = player.readProperty("video-bitrate")
    ?.toLongOrNull()
    ?.let { it > 0L } ?: false
