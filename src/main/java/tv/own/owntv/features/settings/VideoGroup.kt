package tv.own.owntv.features.settings

import androidx.annotation.StringRes
import tv.own.owntv.R

/**
 * The top-level Video & Playback groups. Each entry lists `(part label, category indices)` pairs.
 */
enum class VideoGroup(
    @param:StringRes val titleRes: Int,
    val parts: List<Pair<Int, List<Int>>>,
) {
    /** Player: player options, then streaming. */
    PLAYER(
        R.string.settings_vp_cat_player,
        listOf(
            R.string.settings_vp_cat_player to listOf(0),
            R.string.settings_vp_cat_streaming to listOf(3),
        ),
    ),

    /** Picture, then frame rate. */
    PICTURE(
        R.string.settings_vp_cat_picture,
        listOf(
            R.string.settings_vp_cat_picture to listOf(1),
            R.string.settings_vp_cat_frame_rate to listOf(2),
        ),
    ),

    /** Sound & subtitles: sound, then languages. */
    SOUND(
        R.string.settings_group_sound_subtitles,
        listOf(
            R.string.settings_vp_section_sound to listOf(8),
            R.string.settings_vp_cat_languages to listOf(9),
        ),
    ),

    /** Live: live TV options, then live tuning. */
    LIVE(
        R.string.settings_live_tv,
        listOf(
            R.string.settings_live_tv to listOf(4),
            R.string.settings_vp_cat_live_tuning to listOf(5),
        ),
    ),

    /** Watching & Recording: controls & resume, then multiview. */
    WATCHING(
        R.string.settings_group_watching_recording,
        listOf(
            R.string.settings_vp_cat_controls_resume to listOf(6, 10),
            R.string.settings_vp_cat_multiview to listOf(7),
        ),
    ),

    /** App: diagnostics. */
    DIAGNOSTICS(
        R.string.settings_group_app,
        listOf(
            R.string.settings_diagnostics to listOf(11),
        ),
    ),
}
