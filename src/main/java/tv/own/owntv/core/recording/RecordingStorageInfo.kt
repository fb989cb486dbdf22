package tv.own.owntv.core.recording

/** A point-in-time snapshot of recording-storage capacity. */
data class RecordingStorageInfo(
    /** Bytes free on the recording volume right now. */
    val freeBytes: Long,
    /** Total capacity of the recording volume. */
    val totalBytes: Long,
    /** Bytes kept back as a safety margin. */
    val reserveBytes: Long,
)
