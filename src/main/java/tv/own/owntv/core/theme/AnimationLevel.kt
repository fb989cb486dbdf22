package tv.own.owntv.core.theme

/** How much motion the UI uses. OFF also gives a still starting window. Stored by name. */
enum class AnimationLevel { FULL, REDUCED, OFF }
