package tv.own.owntv.player

import android.util.Log

/** Live-playback diagnostics, written to the log while enabled. */
object LiveDiagnosticsLog {
    @Volatile private var enabled = false

    fun setEnabled(on: Boolean) { enabled = on }

    fun event(line: String) {
        if (enabled) Log.i("OwnTV-Live", line)
    }
}
