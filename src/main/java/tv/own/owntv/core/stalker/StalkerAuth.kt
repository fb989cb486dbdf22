package tv.own.owntv.core.stalker

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.network.HttpClient

/**
 * Holds one portal session per set of credentials: the handshake runs once, and a request refused
 * for its token (401/403, or the portal's "Authorization failed") gets a new handshake and one retry.
 */
class StalkerAuth(private val client: StalkerClient) {
    private val sessions = ConcurrentHashMap<StalkerCredentials, StalkerSession>()
    private val lock = Mutex()

    suspend fun session(creds: StalkerCredentials): StalkerSession =
        sessions[creds] ?: lock.withLock { sessions[creds] ?: client.handshake(creds).also { sessions[creds] = it } }

    suspend fun <T> withAuthRetry(creds: StalkerCredentials, block: suspend (StalkerSession) -> T): T {
        val session = session(creds)
        return try {
            block(session)
        } catch (e: HttpClient.HttpStatusException) {
            if (e.code != 401 && e.code != 403) throw e
            sessions.remove(creds, session)
            block(session(creds))
        }
    }

    /** Drops the cached session of [source], e.g. one being deleted. */
    fun invalidate(source: SourceEntity) {
        sessions.remove(StalkerCredentials.of(source))
    }
}
