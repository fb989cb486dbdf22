package tv.own.owntv.core.player

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Engine-pin reference keys of the form `sourceId:mediaType:ref`. Catch-up uses
 * [catchupPinKey]; other media types use [enginePinKey] with their own type.
 */
private const val CATCHUP_PIN_TYPE = "CATCHUP"

/**
 * A null or blank remoteId gives no key. For example, sourceId 7, type "CATCHUP" and ref "abc"
 * give "7:CATCHUP:abc".
 */
internal fun enginePinKey(sourceId: Long, mediaType: String, remoteId: String?): String? =
    remoteId?.takeIf { it.isNotBlank() }?.let { "$sourceId:$mediaType:$it" }

/** Catch-up key, built from the channel's `remoteId`. */
internal fun catchupPinKey(channel: ChannelEntity): String? =
    enginePinKey(channel.sourceId, CATCHUP_PIN_TYPE, channel.remoteId)

/**
 * Yields -1 when the part before the first colon is not a number, such as "abc:X:y".
 */
internal fun sourceIdOfPinKey(key: String): Long =
    key.substringBefore(':').toLongOrNull() ?: -1L

/** The `mediaType` segment of a [enginePinKey] (`sourceId:MEDIA_TYPE:ref`), or `null`. */
internal fun mediaTypeOfPinKey(key: String): String? =
    if (sourceIdOfPinKey(key) < 0) null
    else key.substringAfter(':').substringBefore(':').takeIf { it.isNotEmpty() }
