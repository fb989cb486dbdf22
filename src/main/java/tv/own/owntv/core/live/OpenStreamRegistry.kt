package tv.own.owntv.core.live

import android.content.res.Resources
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.SourceEntity

/**
 * The provider streams this app holds open, per source, so that a further stream is refused here
 * instead of by the provider once the account's connections ([SourceEntity.maxConnections]) are all
 * in use. A source whose limit was never measured (0) refuses nothing.
 */
class OpenStreamRegistry {
    /** Why a stream was refused: all [limit] connections are in use, some of them by recordings when [byRecording]. */
    data class Refusal(val limit: Int, val byRecording: Boolean)

    private class Held(var streams: Int = 0, var recordings: Int = 0)

    private val held = HashMap<Long, Held>()

    /** Takes a connection of [source] for a stream; null when taken, else the [Refusal]. */
    fun acquire(source: SourceEntity, recording: Boolean = false): Refusal? = synchronized(held) {
        val h = held.getOrPut(source.id) { Held() }
        val limit = source.maxConnections
        if (limit > 0 && h.streams >= limit) return@synchronized Refusal(limit, h.recordings > 0)
        h.streams++
        if (recording) h.recordings++
        null
    }

    /** Gives back a connection taken by [acquire] with the same [recording]. */
    fun release(sourceId: Long, recording: Boolean = false) = synchronized(held) {
        val h = held[sourceId] ?: return@synchronized
        h.streams = (h.streams - 1).coerceAtLeast(0)
        if (recording) h.recordings = (h.recordings - 1).coerceAtLeast(0)
        if (h.streams == 0) held.remove(sourceId)
    }

    /** How many streams of [sourceId] are open now. */
    fun openCount(sourceId: Long): Int = synchronized(held) { held[sourceId]?.streams ?: 0 }
}

/** The sentence a refused stream is shown as. */
fun displayText(refusal: OpenStreamRegistry.Refusal, resources: Resources): String = resources.getQuantityString(
    if (refusal.byRecording) R.plurals.multiview_refused_all_in_use_recording else R.plurals.multiview_refused_all_in_use,
    refusal.limit,
    refusal.limit,
)
