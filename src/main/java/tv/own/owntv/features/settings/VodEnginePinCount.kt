package tv.own.owntv.features.settings

/** Sum of the MPV and Exo engine pin sets. */
internal fun vodEnginePinCount(mpv: Set<String>, exo: Set<String>): Int = mpv.size + exo.size
