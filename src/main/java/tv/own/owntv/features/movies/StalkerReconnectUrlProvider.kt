package tv.own.owntv.features.movies

import android.util.Log

import kotlinx.coroutines.CoroutineScope

import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.stalker.ReconnectUrlProvider

/**
 * Re-resolves a Stalker movie's stream URL into a fresh URL for reconnects; failures are logged
 * and yield null.
 */
internal class StalkerReconnectUrlProvider(
    private val scope: CoroutineScope,
    private val model: MovieViewModel,
    private val source: SourceEntity?,
    private val movie: MovieEntity
) : ReconnectUrlProvider {
    override suspend fun freshUrl(): String? {
        // A null source throws inside runCatching, so it is logged and returned as null instead of
        // reaching the reconnect caller.
        val url = runCatching { model.streamUrlResolver.resolve(source!!, movie.streamUrl, true) }
        url.onFailure {
            Log.w("OwnTVHome", "stalker VOD reconnect resolve failed movieId=${movie.id}", it)
        }
        return url.getOrNull()
    }
}
