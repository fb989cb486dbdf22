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
}
