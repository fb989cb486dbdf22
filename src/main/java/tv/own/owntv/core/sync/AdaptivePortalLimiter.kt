package tv.own.owntv.core.sync

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Bounds how many portal requests run at once, adapting to the portal: a request that fails with
 * a throttle error ([isThrottle], e.g. HTTP 429) halves [currentLimit] (never below 1); each run of
 * [currentLimit] × 2 successes raises it by one again, up to [max].
 */
class AdaptivePortalLimiter(
    val max: Int,
    private val isThrottle: (Throwable) -> Boolean,
) {
    private val lock = Mutex()
    private var inFlight = 0
    private var successes = 0

    @Volatile
    var currentLimit: Int = max
        private set

    suspend fun <T> withPermit(block: suspend () -> T): T {
        // A waiting caller polls, so a limit lowered meanwhile is honoured before it starts.
        while (!lock.withLock { (inFlight < currentLimit).also { if (it) inFlight++ } }) delay(WAIT_MS)
        try {
            val result = block()
            lock.withLock {
                successes++
                if (successes >= currentLimit * 2 && currentLimit < max) {
                    currentLimit++
                    successes = 0
                }
            }
            return result
        } catch (t: Throwable) {
            if (isThrottle(t)) lock.withLock {
                currentLimit = (currentLimit / 2).coerceAtLeast(1)
                successes = 0
            }
            throw t
        } finally {
            withContext(NonCancellable) { lock.withLock { inFlight-- } }
        }
    }

    private companion object {
        const val WAIT_MS = 20L
    }
}
