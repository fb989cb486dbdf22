package tv.own.owntv.features.downloads

/** True if an external-player preference is set for movies or series. */
internal fun externalPlayerOn(m: Boolean, s: Boolean): Boolean = m || s
