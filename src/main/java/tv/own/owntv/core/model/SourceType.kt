package tv.own.owntv.core.model

/** Where a playlist comes from. [STALKER] is portal-backed. */
enum class SourceType { M3U, XTREAM, LOCAL_BACKUP, STALKER }
