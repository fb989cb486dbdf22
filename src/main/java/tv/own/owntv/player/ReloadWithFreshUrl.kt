package tv.own.owntv.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tv.own.owntv.core.stalker.ReconnectUrlProvider

/**
 * Asks [provider] for a fresh URL on Dispatchers.IO and reloads with it, falling back
 * to [url] when the provider returns null or throws.
 *
 * Does nothing if a newer load started or playback was stopped meanwhile.
 *
 * Extension function so `this` is the player.
 */
internal suspend fun OwnTVPlayer.reloadWithFreshUrl(
    gen: Int,
    url: String,
    isLive: Boolean,
    startAt: Long,
    resetRetries: Boolean,
    archive: Boolean,
    provider: ReconnectUrlProvider,
) {
    // The URL request runs on the IO dispatcher, and failures come back as null.
    val fresh = withContext(Dispatchers.IO) { provider.freshUrlOrNull() }
    // The request may suspend for a while, so a newer load or a stop that happened meanwhile makes
    // this reload stale.
    if (gen != loadGeneration || currentUrl == null) return
    loadUrl(
        url = fresh ?: url,
        meta = currentMetaSnapshot(),
        isLive = isLive,
        startPositionMs = startAt,
        resetRetries = resetRetries,
        archiveHint = archive,
        httpHeaders = item.httpHeaders,
    )
}
