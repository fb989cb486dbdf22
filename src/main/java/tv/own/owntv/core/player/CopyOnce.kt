package tv.own.owntv.core.player

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Run-once coordinator for a copy job. The first caller of [ensure] runs the copy
 * under a mutex while later callers wait. If the persisted [isDone] flag is already
 * set, the copy is skipped. Once it has finished, [ensure] returns at once.
 */
class CopyOnce(
    private val isDone: suspend () -> Boolean,
    private val markDone: suspend () -> Unit,
    private val copy: suspend () -> Unit,
) {
    @Volatile private var done = false
    private val mutex = Mutex()

    suspend fun ensure() {
        if (done) return
        mutex.withLock {
            // Re-checked under the lock: a caller that waited may find the copy already finished
            // by the caller ahead of it.
            if (done) return
            if (!isDone()) {
                copy()
                markDone()
            }
            // Reached only if copy and markDone returned; if either throws, done stays false and
            // the next caller tries again.
            done = true
        }
    }
}
