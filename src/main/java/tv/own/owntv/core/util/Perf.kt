package tv.own.owntv.core.util

import android.os.SystemClock
import tv.own.owntv.core.CorePerf

/** Start-up milestones: each stamp logs its name and the milliseconds since this object loaded. */
object Perf {
    private val start = SystemClock.elapsedRealtime()

    fun stamp(name: String) {
        CorePerf.log { "stamp=$name ms=${SystemClock.elapsedRealtime() - start}" }
    }
}
