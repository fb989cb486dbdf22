package tv.own.owntv.player

import kotlin.coroutines.cancellation.CancellationException

/**
 * Issue the lookup; any error other than cancellation resolves to null so the caller falls back to the
 * default audio track.
 *
 * Extension function so `this.originalLanguage` resolves to the player's lookup field.
 */
internal suspend fun OwnTVPlayer.lookupOriginalLanguage(key: String): String? =
    runCatching { originalLanguage.of(key) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
