package tv.own.owntv.core.stalker

import java.io.IOException
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType

/**
 * Turns a stored stream URL into one the player can open. Xtream and M3U rows hold playable URLs;
 * a Stalker row holds the portal's `cmd`, which the portal turns into a short-lived link
 * (`create_link`) on the source's session.
 */
class StreamUrlResolver(
    private val client: StalkerClient,
    private val auth: StalkerAuth,
) {
    /** [isVod] for movies and episodes; [episode] picks the episode of a series `cmd`. */
    suspend fun resolve(source: SourceEntity, streamUrl: String, isVod: Boolean = false, episode: Int? = null): String {
        if (source.type != SourceType.STALKER) return streamUrl
        val creds = StalkerCredentials.of(source)
        return auth.withAuthRetry(creds) { session ->
            client.createLink(session, creds, if (isVod) "vod" else "itv", streamUrl, episode)
        } ?: throw IOException("The portal gave no link for this stream")
    }

    /** The portal's archive link for channel [channelId] from [startMs] to [stopMs] (`tv_archive` create_link). */
    suspend fun resolveCatchup(source: SourceEntity, channelId: String, startMs: Long, stopMs: Long): String? {
        val creds = StalkerCredentials.of(source)
        val cmd = "auto /media/$channelId.mpg?start=${startMs / 1000}&duration=${(stopMs - startMs) / 60_000L}"
        return auth.withAuthRetry(creds) { session -> client.createLink(session, creds, "tv_archive", cmd) }
    }
}
