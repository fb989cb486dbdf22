package tv.own.owntv.core.sync

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Items processed so far in each phase of one running sync, as the import screens show them. */
class SyncCounters {
    private val _counts = MutableStateFlow<Map<SyncPhase, Int>>(emptyMap())
    val counts: StateFlow<Map<SyncPhase, Int>> = _counts.asStateFlow()

    @Volatile
    private var lastEmitAt = 0L

    fun update(phase: SyncPhase, n: Int) {
        _counts.update { it + (phase to n) }
    }

    /** As [update], at most once every [THROTTLE_MS]. */
    fun updateThrottled(phase: SyncPhase, n: Int) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastEmitAt < THROTTLE_MS) return
        lastEmitAt = now
        update(phase, n)
    }

    private companion object {
        const val THROTTLE_MS = 250L
    }
}
