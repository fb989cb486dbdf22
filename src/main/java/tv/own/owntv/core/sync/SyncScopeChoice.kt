package tv.own.owntv.core.sync

/** Per catalogue section of a new source: sync it now, later (in the background), or not at all. */
enum class SyncScopeChoice { Now, Later, Off }
