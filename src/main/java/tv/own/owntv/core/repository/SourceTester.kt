/*
 * Checks one source and maps the outcome, or the error it throws, to a SourceTestResult. Each
 * source type has its own check inside one try. Cancellation is rethrown. HTTP 401 and 403 become
 * AuthFailed. Other HTTP, I/O and JSON errors become Unreachable with their message.
 */
package tv.own.owntv.core.repository

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerCredentials

/**
 * Tests one source without saving anything: Xtream through its account info (auth, status,
 * expiry, connections), Stalker through a handshake and its account's end date, M3U through
 * a fetch of the playlist's first bytes.
 */
class SourceTester(
    private val http: HttpClient,
    private val xtream: XtreamClient,
    private val stalker: StalkerClient,
) {
    suspend fun test(source: SourceEntity): SourceTestResult = try {
        when (source.type) {
            SourceType.XTREAM -> {
                val info = xtream.accountInfo(source)
                when {
                    !info.auth -> SourceTestResult.AuthFailed
                    // Expired wins when the status says so in any case, or when a known expiry
                    // lies in the past; a null expiry alone never counts as expired.
                    info.status.equals("Expired", ignoreCase = true) ||
                        (info.expiryMs != null && info.expiryMs < System.currentTimeMillis()) -> SourceTestResult.Expired(info.expiryMs)
                    else -> SourceTestResult.Ok(
                        expiryMs = info.expiryMs,
                        status = info.status,
                        trial = info.trial,
                        activeConnections = info.activeConnections,
                        maxConnections = info.maxConnections,
                    )
                }
            }
            SourceType.STALKER -> {
                val creds = StalkerCredentials.of(source)
                val session = stalker.handshake(creds)
                // Only the handshake can fail the test; an end date that cannot be fetched is left
                // null.
                SourceTestResult.Ok(expiryText = runCatching { stalker.getAccountExpiry(session, creds) }.getOrNull())
            }
            SourceType.M3U -> {
                val url = source.url.trim()
                // A value with a scheme is fetched, sending the source's user agent and referer
                // only when they are not blank; anything else is read as a local file path.
                val head = if (url.contains("://")) {
                    http.get(url, buildMap {
                        source.userAgent?.ifBlank { null }?.let { put("User-Agent", it) }
                        source.httpReferer?.ifBlank { null }?.let { put("Referer", it) }
                    }).take(512)
                } else {
                    // Reads at most 512 chars; read gives -1 on an empty file, which maxOf turns
                    // into an empty head.
                    File(url).bufferedReader().use { r -> CharArray(512).let { String(it, 0, maxOf(r.read(it), 0)) } }
                }
                // Either marker anywhere in the first 512 characters is enough; the rest of the
                // playlist is not checked.
                if (head.contains("#EXTM3U") || head.contains("#EXTINF")) SourceTestResult.Ok()
                else SourceTestResult.Unreachable("Not an M3U playlist")
            }
            SourceType.LOCAL_BACKUP -> SourceTestResult.Ok()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpClient.HttpStatusException) {
        if (e.code == 401 || e.code == 403) SourceTestResult.AuthFailed else SourceTestResult.Unreachable(e.message)
    } catch (e: IOException) {
        SourceTestResult.Unreachable(e.message ?: e.javaClass.simpleName)
    } catch (e: org.json.JSONException) {
        SourceTestResult.Unreachable(e.message)
    }
}
