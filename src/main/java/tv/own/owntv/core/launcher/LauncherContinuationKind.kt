/*
 * Enumerates the three content kinds a launcher continuation can refer to: movie, episode and
 * live.
 */
package tv.own.owntv.core.launcher

enum class LauncherContinuationKind { MOVIE, EPISODE, LIVE }
