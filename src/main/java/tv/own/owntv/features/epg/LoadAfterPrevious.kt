package tv.own.owntv.features.epg

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock

/** Runs [runLoad] only after the previous [Job] has finished/cancelled (never overlapping a load). */
internal suspend fun EpgViewModel.loadAfterPrevious(previous: Job?) {
    // Waits for the cancelled job to end, and the mutex keeps concurrent loads from overlapping.
    previous?.cancelAndJoin()
    loadMutex.withLock { runLoad() }
}
