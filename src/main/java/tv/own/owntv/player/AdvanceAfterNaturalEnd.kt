package tv.own.owntv.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [advance] after a short settle once a stream ends, but only if no newer load
 * has started in the meantime.
 */
internal fun OwnTVPlayer.advanceAfterNaturalEnd(scope: CoroutineScope, advance: () -> Unit) {
    // Snapshot taken now; if loadGeneration differs after the 600 ms settle, advance is skipped.
    val gen = loadGeneration
    scope.launch {
        delay(600L)
        if (gen == loadGeneration) advance()
    }
}
