package tv.own.owntv.player

/** The engines' most recent error lines, for the error details and reports. */
class PlayerDiagnostics {
    @Volatile private var lastError: String? = null

    fun noteError(text: String) { lastError = text }

    fun clear() { lastError = null }

    fun recentError(): String? = lastError
}
