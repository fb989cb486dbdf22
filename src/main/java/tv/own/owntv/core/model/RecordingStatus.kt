package tv.own.owntv.core.model

/** Lifecycle of an auto-recording. STOPPING: stopped by the user, its file still being closed. */
enum class RecordingStatus { SCHEDULED, RECORDING, STOPPING, COMPLETED, FAILED, MISSED, CANCELLED }
