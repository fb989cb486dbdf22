package tv.own.owntv.player

/** Resolve a reconnect URL through the suspend [resolve] lambda. */
internal suspend fun resolveUrl(resolve: suspend () -> String?): String? = resolve()
