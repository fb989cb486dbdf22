/*
 * Exposes DownloadWatchGuard.holdsOnlyStream as a function value that takes a Long and returns
 * Boolean.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.download.DownloadWatchGuard

val DownloadWatchGuard.holdsOnlyStreamRef: (Long) -> Boolean get() = this::holdsOnlyStream
