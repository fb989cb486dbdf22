/*
 * Tuning values for tracking the TV on-screen keyboard.
 */
package tv.own.owntv.ui.components

internal object TvImeDefaults {
    const val TAG = "OwnTV-IME"

    const val POLL_INTERVAL_MS = 100L

    const val POLL_DURATION_MS = 2000L

    /**
     * Share of display height assumed hidden while the keyboard is requested but unmeasured.
     */
    const val FALLBACK_KEYBOARD_FRACTION = 0.45f
}
