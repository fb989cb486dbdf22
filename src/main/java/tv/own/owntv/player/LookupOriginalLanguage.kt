package tv.own.owntv.player

/**
 * Issue the lookup; any error resolves to null so the caller falls back to the
 * default audio track.
 *
 * Extension function so `this.originalLanguage` resolves to the player's lookup field.
 */
internal suspend fun OwnTVPlayer.lookupOriginalLanguage(key: String): String? =
    runCatching { originalLanguage.of(key) }.getOrNull()
