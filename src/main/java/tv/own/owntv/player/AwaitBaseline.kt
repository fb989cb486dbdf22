package tv.own.owntv.player

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** The baseline (audio-pts, time-pos) sample, or null if it didn't arrive within [timeMillis]. */
internal suspend fun awaitBaseline(
    baseline: CompletableDeferred<Pair<Double?, Double?>>,
    timeMillis: Long,
): Pair<Double?, Double?>? = withTimeoutOrNull(timeMillis) { baseline.await() }
