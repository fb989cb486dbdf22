package tv.own.owntv.player

import tv.own.owntv.core.stalker.ReconnectUrlProvider

/** Adapts a suspend resolve lambda to ReconnectUrlProvider. */
internal class ReconnectUrlResolver(
    private val resolver: suspend () -> String?,
) : ReconnectUrlProvider {
    /**
     * Each call runs resolver again, and a null result is returned unchanged.
     */
    override suspend fun freshUrl(): String? = resolver()
}
