package tv.own.owntv.player

import androidx.annotation.StringRes
import tv.own.owntv.core.R

/**
 * Aspect / zoom modes, each carrying the string resource of its label.
 */
enum class ZoomMode(@StringRes val labelRes: Int) {
    /**
     * Declaration order fixes each entry's ordinal and the order of `entries`.
     */
    FIT(R.string.player_zoom_fit_screen),
    FILL(R.string.player_zoom_fill_crop),
    STRETCH(R.string.player_zoom_stretch),
    ORIGINAL(R.string.player_zoom_original),
    FORCE_16_9(R.string.player_zoom_force_16_9),
    FORCE_4_3(R.string.player_zoom_force_4_3),
}
