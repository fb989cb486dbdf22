package tv.own.owntv.core.sync

/** How many channels, movies and series a source holds. */
data class SyncCounts(val channels: Int, val movies: Int, val series: Int)
