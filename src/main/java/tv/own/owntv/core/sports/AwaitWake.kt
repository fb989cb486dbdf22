package tv.own.owntv.core.sports

/** Suspends until something wakes the engine. */
internal suspend fun SportsRepository.awaitWake() {
    // Consumes one wake per call; throws if the channel is closed.
    wake.receive()
}
