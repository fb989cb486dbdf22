package tv.own.owntv.core.sports

import kotlinx.coroutines.launch

/** Starts the engine on the serial context unless it is already running. */
internal fun SportsRepository.observeEngine() {
    // Any non-null job, even a finished one, blocks a second start.
    if (engine != null) return
    engine = scope.launch(serial) { run() }
}
