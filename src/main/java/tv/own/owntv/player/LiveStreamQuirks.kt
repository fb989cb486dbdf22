package tv.own.owntv.player

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * What the app has learned about specific LIVE stream endpoints.
 *
 * Host-scoped facts are keyed by [hostKey]; per-URL lessons live in bounded
 * sets that drop their oldest entry. Everything is session-lived: nothing is
 * persisted, and losing the process means re-learning.
 */
object LiveStreamQuirks {
    /** Hosts that answered with a session-limit response code. */
    private val singleSessionHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The session-limit shape: HTTP 458/407. */
    fun isSessionLimit(responseCode: Int): Boolean = responseCode == 458 || responseCode == 407

    /** Upper bound of each per-URL lesson set; beyond it the oldest entry is
     *  dropped and simply re-learned on that URL's next play. */
    private const val MAX_URL_LESSONS = 512

    // Hosts observed redirecting to HLS. A host in mixedHlsHosts was demoted
    // and is not remembered as an HLS host again.
    private val hlsRedirectHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val mixedHlsHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Hosts observed redirecting to DASH.
    private val dashRedirectHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Hosts that refused segment requests.
    private val segmentRefusingHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Per-URL lessons, bounded with oldest-first eviction, so a wrong lesson
    // stays local to the one URL that earned it.
    private val brokenTimestampStreams: MutableSet<String> = urlLessonSet()
    private val noHlsVariantStreams: MutableSet<String> = urlLessonSet()
    private val noHlsVariantMpvStreams: MutableSet<String> = urlLessonSet()
    private val prerollDefeatedStreams: MutableSet<String> = urlLessonSet()
    private val tolerantDemuxStreams: MutableSet<String> = urlLessonSet()

    // Host-wide observations.
    private val softwareArchiveHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val uaBlockingHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // The provider's last message per host, together with the response code
    // it arrived with.
    private val providerMessages = ConcurrentHashMap<String, Pair<Int, String>>()

    /** The request refusals this app's failover ladders answer. */
    fun isRequestRefusal(responseCode: Int): Boolean =
        responseCode == 401 ||
            responseCode == 402 ||
            responseCode == 403 ||
            responseCode == 429 ||
            responseCode == 503 ||
            responseCode == 509 ||
            isSessionLimit(responseCode)

    /** The lowercased host part of [url] (user info, path and query dropped),
     *  or the whole lowercased URL when no host can be extracted. */
    fun hostKey(url: String): String =
        url.substringAfter("://", url)
            .substringBefore('/')
            .substringBefore('?')
            .substringAfterLast('@')
            .ifBlank { url }
            .lowercase()

    // Insertion-ordered set that drops its oldest entry beyond MAX_URL_LESSONS.
    private fun urlLessonSet(): MutableSet<String> =
        Collections.synchronizedSet(
            Collections.newSetFromMap(
                object : LinkedHashMap<String, Boolean>(64, 0.75f) {
                    // Runs after each insertion and drops the oldest entry once the set exceeds
                    // MAX_URL_LESSONS. The map keeps insertion order, so adding a URL that is
                    // already present does not move it forward.
                    override fun removeEldestEntry(eldest: Map.Entry<String, Boolean>): Boolean =
                        size > MAX_URL_LESSONS
                },
            ),
        )

    fun rememberHlsRedirect(url: String) {
        val host = hostKey(url)
        // A host in mixedHlsHosts is never re-added here, so a demotion sticks even if the host
        // redirects to HLS again.
        if (host !in mixedHlsHosts) hlsRedirectHosts += host
    }

    /** True once this host has been remembered as redirecting to HLS. */
    fun isKnownHlsHost(url: String): Boolean = hostKey(url) in hlsRedirectHosts

    /**
     * The host let an HLS-stamped stream fail: stop treating it as an HLS
     * host and keep it from being remembered as one again.
     */
    fun forgetHlsRedirect(url: String) {
        val key = hostKey(url)
        // Marking the host mixed before removing it means a rememberHlsRedirect call that runs
        // after this line skips the host.
        mixedHlsHosts += key
        hlsRedirectHosts -= key
    }

    /** This host was observed serving a DASH manifest. */
    fun rememberDashRedirect(url: String) {
        dashRedirectHosts += hostKey(url)
    }

    fun isKnownDashHost(url: String): Boolean = hostKey(url) in dashRedirectHosts

    /**
     * The request names an HLS playlist: the path, without the query, ends
     * in `.m3u8`.
     */
    fun isExplicitHlsUrl(url: String): Boolean = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    /**
     * Any URL on a remembered HLS host counts, including plain ".ts" requests.
     */
    fun isHlsUrl(url: String): Boolean = isExplicitHlsUrl(url) || isKnownHlsHost(url)

    /**
     * Rewrite a `.ts` request onto its sibling HLS reference, PRESERVING the
     * query:
     *
     *   http://host/USER/PASS/id.ts  →  http://host/USER/PASS/id.m3u8
     *   http://host/live/USER/PASS/id.ts?token=x → …/id.m3u8?token=x
     */
    fun toHlsUrl(url: String): String {
        // Without a '?', the query is empty and no trailing '?' is appended to the result.
        val query = url.substringAfter('?', "")
        val path = url.substringBefore('?')
        if (!path.endsWith(".ts", ignoreCase = true)) return url
        // The ".ts" check ignores case, so "id.TS" also becomes "id.m3u8".
        val hls = path.dropLast(3) + ".m3u8"
        return if (query.isEmpty()) hls else "$hls?$query"
    }

    /**
     * The structurally identical sibling reference (`.m3u8` and `.ts`
     * swapped), preserving query AND fragment, or null when the URL has no
     * known media extension.
     */
    fun alternateFormatUrl(url: String): String? {
        val markerIndex = url.indexOfFirst { it == '?' || it == '#' }
        val markerStart = if (markerIndex >= 0) markerIndex else url.length
        val path = url.substring(0, markerStart)
        val marker = url.substring(markerStart)
        val currentExtension = when {
            path.endsWith(".m3u8", ignoreCase = true) -> ".m3u8"
            path.endsWith(".ts", ignoreCase = true) -> ".ts"
            else -> return null
        }
        // The only two extensions reaching here are ".m3u8" and ".ts", so the target is always the
        // other one.
        val targetExtension = if (currentExtension == ".m3u8") ".ts" else ".m3u8"
        return path.dropLast(currentExtension.length) + targetExtension + marker
    }

    const val REFUSALS_BEFORE_HANDOFF: Int = 2

    /** An edge refusal: forbidden (403) or gone (404/410). */
    fun isEdgeRefusal(responseCode: Int): Boolean =
        responseCode == 403 || responseCode == 404 || responseCode == 410

    /** An identity refusal: 403 or 503. */
    fun isIdentityRefusal(responseCode: Int): Boolean =
        responseCode == 403 || responseCode == 503

    /** Remembers that this host refused segment requests. */
    fun rememberSegmentRefusal(url: String) {
        // Host-scoped: every later URL on this host reports refusesSegments.
        segmentRefusingHosts += hostKey(url)
    }

    fun refusesSegments(url: String): Boolean = hostKey(url) in segmentRefusingHosts

    /** Pins the host after a session-limit refusal. */
    fun rememberSessionLimit(url: String) {
        // Host-scoped: every URL on this host reports isSingleSession afterwards.
        singleSessionHosts += hostKey(url)
    }

    fun isSingleSession(url: String): Boolean = hostKey(url) in singleSessionHosts

    /**
     * Keyed by the exact URL string, query included, so the same stream with a different token is
     * a separate entry.
     */
    fun rememberBrokenTimestamps(url: String) { brokenTimestampStreams += url }

    /** Per-URL verdict: callers must not use it for another URL on the same host. */
    fun hasBrokenTimestamps(url: String): Boolean = url in brokenTimestampStreams

    /**
     * Keyed by the exact ".ts" URL passed in, not by its ".m3u8" sibling.
     */
    fun rememberNoHlsVariant(tsUrl: String) { noHlsVariantStreams += tsUrl }
    fun lacksHlsVariant(tsUrl: String): Boolean = tsUrl in noHlsVariantStreams

    fun rememberNoHlsVariantMpv(tsUrl: String) { noHlsVariantMpvStreams += tsUrl }
    fun lacksHlsVariantMpv(tsUrl: String): Boolean = tsUrl in noHlsVariantMpvStreams

    fun rememberNeedsTolerantDemux(url: String) { tolerantDemuxStreams += url }

    fun needsTolerantDemux(url: String): Boolean = url in tolerantDemuxStreams

    fun rememberPrerollDefeated(url: String) { prerollDefeatedStreams += url }

    fun defeatsPreroll(url: String): Boolean = url in prerollDefeatedStreams

    fun rememberArchiveNeedsSoftware(url: String) { softwareArchiveHosts += hostKey(url) }

    fun archiveNeedsSoftware(url: String): Boolean = hostKey(url) in softwareArchiveHosts

    fun rememberBlocksDefaultUserAgent(url: String) { uaBlockingHosts += hostKey(url) }

    fun blocksDefaultUserAgent(url: String): Boolean = hostKey(url) in uaBlockingHosts

    /** Stores the provider's message for this host, replacing any earlier one. */
    fun rememberProviderMessage(url: String, responseCode: Int, message: String) {
        // Keyed by host, so a message from any URL on the same host replaces this one.
        providerMessages[hostKey(url)] = responseCode to message
    }

    /** The stored message, only if it arrived with this same response code. */
    fun providerMessage(url: String, responseCode: Int): String? =
        providerMessages[hostKey(url)]?.takeIf { it.first == responseCode }?.second

    /** Clears the remembered quirks between tests. */
    internal fun clearForTest() {
        hlsRedirectHosts.clear()
        mixedHlsHosts.clear()
        dashRedirectHosts.clear()
        segmentRefusingHosts.clear()
        singleSessionHosts.clear()
        brokenTimestampStreams.clear()
        softwareArchiveHosts.clear()
        noHlsVariantStreams.clear()
        noHlsVariantMpvStreams.clear()
        prerollDefeatedStreams.clear()
        tolerantDemuxStreams.clear()
        uaBlockingHosts.clear()
        providerMessages.clear()
    }
}
