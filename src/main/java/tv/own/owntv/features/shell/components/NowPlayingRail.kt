/*
 * Carries the logo, audio-mode flag and playing flag for a now-playing rail.
 */
package tv.own.owntv.features.shell.components

data class NowPlayingRail(
    val logoUrl: String?,
    val audioMode: Boolean,
    val playing: Boolean,
)
