package tv.own.owntv.player

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** One beat per engine tick; listeners wait for the next beat before reading fresh stream data. */
object PlayerHeartbeat {
    private val _beat = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    val beat: SharedFlow<Long> = _beat

    fun tick(nowMs: Long) { _beat.tryEmit(nowMs) }
}
