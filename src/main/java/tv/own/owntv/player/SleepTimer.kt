package tv.own.owntv.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Stops playback after a set time, or at the end of the playing item, then lets the screen go
 * off. [activeSessions] tells whether anything is playing; with nothing playing the expiry only
 * turns the screen off.
 */
class SleepTimer(
    private val activeSessions: StateFlow<Boolean>,
    private val screenOff: ScreenOff,
    private val itemEndSource: ItemEnd,
) {
    /** A player that reports the natural end of its item. */
    interface ItemEnd {
        fun setOnItemEnd(listener: (() -> Unit)?)
    }

    /** The shell's stop action; null while no shell is showing. */
    var stopPlayback: (() -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private val _endsAtMs = MutableStateFlow<Long?>(null)
    /** Wall time the timer fires at; null when off or waiting for the item's end. */
    val endsAtMs: StateFlow<Long?> = _endsAtMs.asStateFlow()

    /** Fires after [durationMs]. */
    fun start(durationMs: Long) {
        cancel()
        _endsAtMs.value = System.currentTimeMillis() + durationMs
        job = scope.launch {
            delay(durationMs)
            expire()
        }
    }

    /** Fires when the playing item ends. */
    fun startAtItemEnd() {
        cancel()
        itemEndSource.setOnItemEnd { expire() }
    }

    fun cancel() {
        job?.cancel()
        job = null
        _endsAtMs.value = null
        itemEndSource.setOnItemEnd(null)
    }

    private fun expire() {
        job = null
        _endsAtMs.value = null
        itemEndSource.setOnItemEnd(null)
        if (activeSessions.value) stopPlayback?.invoke()
        screenOff.allow()
    }
}
