package tv.own.owntv.core.recording

/** What a Representation carries. */
enum class DashTrackKind { VIDEO, AUDIO, MUXED, UNKNOWN }
