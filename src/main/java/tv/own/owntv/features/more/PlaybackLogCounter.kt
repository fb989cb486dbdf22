/*
 * Counts playback error log entries by reading the whole log through the stored context, ignoring
 * the scope argument.
 */
package tv.own.owntv.features.more

import android.content.Context

import kotlinx.coroutines.CoroutineScope

import tv.own.owntv.player.PlaybackErrorLog

internal class PlaybackLogCounter(private val context: Context) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = PlaybackErrorLog.read(context).size
}
