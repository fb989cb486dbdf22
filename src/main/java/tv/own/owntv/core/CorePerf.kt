package tv.own.owntv.core

import android.util.Log

/**
 * Opt-in performance instrumentation. Does nothing unless devTools is enabled.
 * Usage: CorePerf.log { "event=detail ms=$elapsedMs" }
 */
object CorePerf {
    const val TAG = "OwnTVPerf"

    /**
     * The message lambda runs only under devTools, so disabled builds skip building strings.
     */
    fun log(message: () -> String) {
        if (CoreBuildInfo.devTools) Log.i(TAG, message())
    }
}
