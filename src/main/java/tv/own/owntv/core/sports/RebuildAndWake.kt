package tv.own.owntv.core.sports

/** Runs [runRebuild]; on any outcome, including a throw, wakes the engine. */
internal suspend fun SportsRepository.rebuildAndWake() {
    try {
        runRebuild()
    } finally {
        // trySend does not suspend, so it still runs after cancellation.
        wake.trySend(Unit)
    }
}
