package tv.own.owntv.core.repository

/**
 * Outcome of testing one IPTV source: credentials + reachability + account
 * details (expiry, status, connections).
 */
sealed interface SourceTestResult {
    /**
     * All fields have defaults; activeConnections defaults to -1 and maxConnections to 0 when not
     * supplied.
     */
    data class Ok(
        val expiryMs: Long? = null,
        /** Human-readable expiry, for sources whose expiry isn't a timestamp. */
        val expiryText: String? = null,
        val status: String? = null,
        val trial: Boolean = false,
        val activeConnections: Int = -1,
        val maxConnections: Int = 0,
    ) : SourceTestResult

    /** The account has expired; [expiryMs] is the expiry time when known. */
    data class Expired(val expiryMs: Long?) : SourceTestResult

    /**
     * Carries no detail, so one shared instance stands for every credential failure.
     */
    data object AuthFailed : SourceTestResult

    /**
     * detail is nullable, so callers must handle a missing cause text.
     */
    data class Unreachable(val detail: String?) : SourceTestResult
}
