package tv.own.owntv.core.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The sources being watched right now. Playback opens a session on its stream's source and closes
 * it when it stops; two players on one source (the full screen and a multiview tile) count apart,
 * so the source stays watched until both have closed.
 */
class WatchSession {
    private val open = HashMap<Long, Int>()
    private val _watching = MutableStateFlow<Set<Long>>(emptySet())

    /** Ids of the sources with at least one open session. */
    val watching: StateFlow<Set<Long>> = _watching.asStateFlow()

    fun open(sourceId: Long) = synchronized(open) {
        open[sourceId] = (open[sourceId] ?: 0) + 1
        _watching.value = open.keys.toSet()
    }

    /** Closing a source with no open session does nothing. */
    fun close(sourceId: Long) = synchronized(open) {
        val left = (open[sourceId] ?: return@synchronized) - 1
        if (left > 0) open[sourceId] = left else open.remove(sourceId)
        _watching.value = open.keys.toSet()
    }
}
