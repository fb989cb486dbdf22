package tv.own.owntv.features.shell.components

/** Accent tone for a tile. */
enum class TileTone { PRIMARY, SECONDARY, TERTIARY }
