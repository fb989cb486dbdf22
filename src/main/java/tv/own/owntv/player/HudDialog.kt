package tv.own.owntv.player

/** The dialog the player HUD shows over the video; NONE when the video is uncovered. */
enum class HudDialog { NONE, AUDIO, SUBS, ZOOM, CATCHUP_TIME }
