package tv.own.owntv.player

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Ownership of the two facts that confirm "this channel actually rendered": WHICH arming it
 * belongs to, and whether its frame arrived.
 *
 * Both live in ONE slot, replaced with ONE compareAndSet, so a frame for a stale generation
 * cannot open the slot of a newer arming.
 */
class FirstFrameGate {
  private val generation = AtomicLong(0)
  private val slot = AtomicReference<Slot?>(null)

  private class Slot(val tune: Tune, val open: Boolean)

  /** One tune's arming, owned by one generation. */
  data class Tune(val generation: Long, val startedMs: Long, val pressAtMs: Long?)

  val current: Long get() = generation.get()

  /** Arms a new tune; any slot left from the previous one is discarded. */
  fun arm(startedMs: Long, pressAtMs: Long?): Long {
    // The generation is bumped before the slot is replaced, so a gen returned here always belongs
    // to the slot set just after it.
    val gen = generation.incrementAndGet()
    slot.set(Slot(Tune(gen, startedMs, pressAtMs), open = false))
    return gen
  }

  /** Opens the slot, but only if it is still armed for [gen]. */
  fun open(gen: Long) {
    while (true) {
      val s = slot.get() ?: return
      // A stale generation, or a slot already open, is a no-op, so repeated open() calls are
      // harmless.
      if (s.tune.generation != gen || s.open) return
      // Fails only if arm() or take() replaced the slot meanwhile; the loop then re-reads and
      // re-checks.
      if (slot.compareAndSet(s, Slot(s.tune, open = true))) return
    }
  }

  /** Who asks, takes — exactly once. */
  fun take(): Tune? {
    while (true) {
      val s = slot.get() ?: return null
      if (!s.open) return null
      // Clearing to null gives the tune to exactly one caller; later take() and open() calls see
      // no slot.
      if (slot.compareAndSet(s, null)) return s.tune
    }
  }
}
