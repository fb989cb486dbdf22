/*
 * Turns a sync failure's free-text message into one of a fixed set of kinds, each tied to the
 * string resource the UI shows for it. The classifier lowercases the message, pulls out an
 * optional three-digit HTTP status, then tests keyword groups in a fixed order. The first rule
 * that matches wins, so a broader rule lower down only sees messages the rules above it passed
 * over. A guide load adds two kinds of its own, and its parse words keep such a message from being
 * read as a session problem.
 */
package tv.own.owntv.core.util

import tv.own.owntv.core.R

/** What a failed sync is shown as; [textRes] is its sentence. */
enum class FriendlySyncFailure(val textRes: Int) {
    AUTH(R.string.sync_error_auth),
    CONNECTION(R.string.sync_error_connection),
    GENERIC(R.string.sync_error_generic),
    GUIDE_EMPTY(R.string.sync_error_guide_empty),
    INTERRUPTED(R.string.sync_error_interrupted),
    INVALID_MAC(R.string.sync_error_invalid_mac),
    MAC(R.string.sync_error_mac),
    MALFORMED_GUIDE(R.string.sync_error_malformed_guide),
    NOT_FOUND(R.string.sync_error_not_found),
    OFFLINE(R.string.sync_error_offline),
    PORTAL(R.string.sync_error_portal),
    SECURE(R.string.sync_error_secure),
    SERVER(R.string.sync_error_server),
    SESSION(R.string.sync_error_session),
    TIMEOUT(R.string.sync_error_timeout),
    UNREACHABLE(R.string.sync_error_unreachable),
}

/**
 * Finds three digits after the word http or code, with at most three non-digit characters between,
 * as in "http 503" or "code: 401"; group 1 holds the number. It runs on the lowercased message, so
 * "HTTP 503" matches too.
 */
private val HTTP_CODE = Regex("""\b(?:http|code)\D{0,3}(\d{3})\b""")

/**
 * Reads a failure message (an exception's, or one stored with a source) into a [FriendlySyncFailure].
 * [isLoadingMore] marks a guide (XMLTV) load, whose parse and empty failures get their own kinds.
 */
fun classifySyncFailure(message: String?, isLoadingMore: Boolean): FriendlySyncFailure {
    val m = message?.trim()?.lowercase().orEmpty()
    // A null, empty or whitespace-only message gives nothing to read, so it is GENERIC.
    if (m.isEmpty()) return FriendlySyncFailure.GENERIC
    // Only the first match counts; with no match, code stays null and only the keyword tests below
    // can decide.
    val code = HTTP_CODE.find(m)?.groupValues?.get(1)?.toInt()
    // These are plain substring tests, so a word also matches inside a longer one, e.g. "auth"
    // inside "authentication".
    fun has(vararg words: String) = words.any { it in m }
    // Order settles overlaps: "connection timed out" is TIMEOUT, not CONNECTION, because the
    // timeout test comes first, and "code 500, session lost" is SERVER because the status is
    // tested before session words.
    return when {
        has("cancel", "interrupted") -> FriendlySyncFailure.INTERRUPTED
        has("invalid mac", "bad mac", "mac address is invalid") -> FriendlySyncFailure.INVALID_MAC
        // Needs both a mention of mac and a refusal word; "invalid mac" was already taken by the
        // line above.
        has("mac") && has("not registered", "not allowed", "blocked", "denied", "unknown") -> FriendlySyncFailure.MAC
        has("network is unreachable", "no network", "offline", "no internet") -> FriendlySyncFailure.OFFLINE
        has("unable to resolve host", "no address associated", "unknownhost", "unknown host") ->
            FriendlySyncFailure.UNREACHABLE
        has("timeout", "timed out") -> FriendlySyncFailure.TIMEOUT
        has("ssl", "tls", "certificate", "cleartext") -> FriendlySyncFailure.SECURE
        code == 401 || code == 403 || has("unauthorized", "forbidden", "invalid credentials", "wrong password", "auth") ->
            FriendlySyncFailure.AUTH
        code == 404 || code == 410 || has("not found") -> FriendlySyncFailure.NOT_FOUND
        // Any status of 500 or more counts, e.g. "code 503" gives SERVER.
        code != null && code >= 500 || has("server error", "bad gateway", "service unavailable") -> FriendlySyncFailure.SERVER
        // During a guide load, a message that also speaks of xml, parsing or malformed data skips
        // SESSION. For example, "unexpected token in xml" then falls through to MALFORMED_GUIDE.
        !(isLoadingMore && has("xml", "parse", "malformed", "unexpected")) && has("session", "token") -> FriendlySyncFailure.SESSION
        has("portal", "handshake") -> FriendlySyncFailure.PORTAL
        has("failed to connect", "connection refused", "connection reset", "unexpected end of stream", "connection") ->
            FriendlySyncFailure.CONNECTION
        // The two guide-only kinds are tested last, so an empty or unreadable guide is named as
        // such only when no network, auth or server rule matched first.
        isLoadingMore && has("no programmes", "no programs", "empty") -> FriendlySyncFailure.GUIDE_EMPTY
        isLoadingMore && has("xml", "parse", "malformed", "unexpected", "gzip", "not in gzip") ->
            FriendlySyncFailure.MALFORMED_GUIDE
        else -> FriendlySyncFailure.GENERIC
    }
}
