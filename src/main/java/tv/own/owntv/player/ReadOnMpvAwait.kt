package tv.own.owntv.player

import kotlinx.coroutines.CompletableDeferred

/**
 * Await the value a [readOnMpv] block completed on the mpv thread.
 *
 * [CompletableDeferred] is thread-safe, so the block may complete it on mpv's thread
 * while the caller awaits here.
 */
internal suspend fun <T> awaitReadOnMpv(out: CompletableDeferred<T>): T = out.await()
