package tv.own.owntv.core.model

/** Kind of media item (live, movie, series, episode). */
enum class MediaType { LIVE, MOVIE, SERIES, EPISODE }
