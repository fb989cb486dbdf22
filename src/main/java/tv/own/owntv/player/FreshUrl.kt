package tv.own.owntv.player

import tv.own.owntv.core.stalker.ReconnectUrlProvider

/**
 * Ask the provider for a fresh URL.
 *
 * Returns null on any throw so the caller falls back to its original URL.
 */
internal suspend fun ReconnectUrlProvider.freshUrlOrNull(): String? =
    runCatching { freshUrl() }.getOrNull()
