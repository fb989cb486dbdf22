package tv.own.owntv.core.player

/** How many audio channels the app sends out. */
enum class SurroundMode { STEREO, SURROUND }
