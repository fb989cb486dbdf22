package tv.own.owntv.core.recording

/** A running recording as the status line shows it. */
data class RecordingProgress(
    val id: Long,
    val title: String,
    val channelName: String,
    val bytes: Long,
    val startedAtMs: Long,
    val endsAtMs: Long,
)
