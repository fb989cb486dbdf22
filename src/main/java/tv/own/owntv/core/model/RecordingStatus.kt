package tv.own.owntv.core.model

/** Lifecycle of an auto-recording. */
enum class RecordingStatus { SCHEDULED, RECORDING, COMPLETED, FAILED, MISSED, CANCELLED }
