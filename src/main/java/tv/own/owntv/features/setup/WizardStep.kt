package tv.own.owntv.features.setup

/** The five steps of the setup wizard. */
enum class WizardStep { LANGUAGE, DISPLAY, PROFILE, PLAYLIST, READY }
