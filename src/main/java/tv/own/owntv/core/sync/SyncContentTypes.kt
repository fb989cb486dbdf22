package tv.own.owntv.core.sync

import tv.own.owntv.core.database.entity.SourceEntity

/** The catalogue sections one sync runs. */
data class SyncContentTypes(val live: Boolean, val movies: Boolean, val series: Boolean) {
    companion object {
        /** The sections the source has switched on. */
        fun of(source: SourceEntity) = SyncContentTypes(source.syncLive, source.syncMovies, source.syncSeries)
    }
}
