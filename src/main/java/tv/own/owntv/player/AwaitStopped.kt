/*
 * Waits up to timeoutMs for the latch to open, returning false on timeout.
 */
package tv.own.owntv.player

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal suspend fun awaitStopped(stopped: CountDownLatch, timeoutMs: Long): Boolean =
    stopped.await(timeoutMs, TimeUnit.MILLISECONDS)
