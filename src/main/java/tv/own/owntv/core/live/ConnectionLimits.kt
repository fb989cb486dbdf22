package tv.own.owntv.core.live

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.network.StreamingHttpClient

/**
 * Measures how many live streams one login of a source can hold open at once: it opens one
 * channel's stream again and again, each held while the next opens, until the provider refuses one
 * or [MAX_STREAMS] are open, and stores the answer on the source.
 */
class ConnectionLimits(
    private val sourceDao: SourceDao,
    private val channelDao: ChannelDao,
    private val streaming: StreamingHttpClient,
) {
    /** The limit stored on [source]. */
    fun storedLimit(source: SourceEntity): ConnectionLimit = ConnectionLimit(
        streams = source.maxConnections,
        measured = source.maxConnectionsProbedAt > 0,
        measuredAt = source.maxConnectionsProbedAt,
        atLeast = false,
    )

    /**
     * Measures [source]'s limit and stores it. Without [force], a source measured in the last
     * [REMEASURE_AFTER_MS] keeps its stored limit and no stream is opened. A source with no channel
     * to open is left as it was.
     */
    suspend fun measureAndStore(
        source: SourceEntity,
        force: Boolean,
        onProgress: (ProbeProgress) -> Unit = {},
    ): ConnectionLimit = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        if (!force && source.maxConnectionsProbedAt > 0 && now - source.maxConnectionsProbedAt < REMEASURE_AFTER_MS) {
            return@withContext storedLimit(source)
        }
        val url = channelDao.snapshotAll(listOf(source.id), 1).firstOrNull()?.streamUrl
            ?: return@withContext storedLimit(source)
        val open = ArrayList<Response>()
        try {
            for (step in 1..MAX_STREAMS) {
                onProgress(ProbeProgress(step, step, MAX_STREAMS))
                open(source, url)?.let { open.add(it) } ?: break
            }
        } finally {
            open.forEach { it.close() }
        }
        val limit = ConnectionLimit(
            streams = open.size,
            measured = true,
            measuredAt = now,
            atLeast = open.size == MAX_STREAMS,
        )
        sourceDao.update(source.copy(maxConnections = limit.streams, maxConnectionsProbedAt = now))
        limit
    }

    /** The stream opened with its first bytes read, or null when the provider refused it. */
    private fun open(source: SourceEntity, url: String): Response? {
        val request = Request.Builder().url(url).apply {
            source.userAgent?.ifBlank { null }?.let { header("User-Agent", it) }
        }.build()
        val response = try {
            streaming.client.newCall(request).execute()
        } catch (e: IOException) {
            return null
        }
        val served = response.isSuccessful && try {
            response.body.source().request(1)
        } catch (e: IOException) {
            false
        }
        if (!served) response.close()
        return response.takeIf { served }
    }

    companion object {
        const val MAX_STREAMS = 4
        const val REMEASURE_AFTER_MS = 7 * 24 * 3_600_000L
    }
}
