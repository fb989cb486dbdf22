package tv.own.owntv.core.sports

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The damper every provider call passes through.
 *
 * - At most [MAX_PARALLEL] calls in flight; past that they queue.
 * - A failed call with an HTTP code may open a shared pause window: while it
 *   is open, calls don't fetch at all and fail with [SportsPausedException].
 *   The window is [SportsRefreshPolicy.pauseAfter]'s policy; the next call to
 *   get through after it closes either succeeds or pushes the window further
 *   out.
 */
class SportsGate(
    private val policy: SportsRefreshPolicy,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Waiting callers queue on these permits; the pause check runs only after a permit is taken.
    val permits = Semaphore(MAX_PARALLEL)

    /** epoch ms until which no call may start; 0 = open */
    private val until = AtomicLong(0)

    val pausedUntil: Long get() = until.get()

    fun paused(): Boolean = pausedUntil > clock()

    /** Call after a failed call: extends the pause window if the policy wants it. */
    fun failed(code: Int?) {
        // A null code, or a null from the policy, leaves the window as it is; otherwise it only
        // ever moves later.
        code?.let { policy.pauseAfter(it, clock()) }?.let { end ->
            until.accumulateAndGet(end, ::keepLater)
        }
    }

    suspend fun <T> call(block: suspend () -> T): T = permits.withPermit {
        // Checked after taking a permit, so calls that queued before a failure still stop once the
        // window opens.
        if (paused()) throw SportsPausedException()
        try {
            block()
        } catch (e: SportsHttpException) {
            // Only HTTP failures can open a window; other exceptions pass through unchanged.
            failed(e.code)
            throw e
        }
    }

    companion object {
        const val MAX_PARALLEL = 4
    }
}

/** Two calls finishing out of order must not shorten a pause already set. */
private fun keepLater(current: Long, proposed: Long) = maxOf(current, proposed)
