package tv.own.owntv.core.theme

/** Preset accent colours of the theme; the colour values come from the UI theme. Stored by name. */
enum class AccentColor { PETROL, COBALT, SUNFLOWER, TOMATO, OLIVE }
