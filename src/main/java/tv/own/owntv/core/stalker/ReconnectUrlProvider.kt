package tv.own.owntv.core.stalker

/** A source of a fresh URL to reconnect to. */
interface ReconnectUrlProvider {
    /**
     * Nullable result: callers must handle getting no URL back.
     */
    suspend fun freshUrl(): String?
}
