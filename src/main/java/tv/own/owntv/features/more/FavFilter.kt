/*
 * Enumerates the four favourite filters: everything, live, movies or series.
 */
package tv.own.owntv.features.more

enum class FavFilter { ALL, LIVE, MOVIES, SERIES }
