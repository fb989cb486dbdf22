/*
 * Toggles the window's keep-screen-on flag: true adds it, false clears it, each call.
 */
package tv.own.owntv

import android.view.WindowManager

private fun MainActivity.keepAwake(enabled: Boolean) {
    if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
