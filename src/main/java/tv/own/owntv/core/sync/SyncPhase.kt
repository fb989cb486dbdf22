package tv.own.owntv.core.sync

/** The catalogue sections a sync runs through, one after the other. */
enum class SyncPhase { LIVE, MOVIES, SERIES }
