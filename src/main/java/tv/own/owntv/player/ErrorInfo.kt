package tv.own.owntv.player

/** The sanitized details behind a surfaced failure: its classified [reason], the stream and the raw text. */
data class ErrorInfo(
    val reason: PlayerFailureReason?,
    val media: MediaSpec?,
    val detail: String?,
)
