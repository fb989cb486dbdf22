package tv.own.owntv.player

/**
 * Detects a stuttering picture from two cumulative counters: frames shown and frames dropped,
 * compared across a window of polls.
 */
class FrameDropWatch {

  /**
   * Ring of WINDOW_POLLS + 1 samples, so the oldest and newest are WINDOW_POLLS intervals apart.
   */
  private val frames = LongArray(WINDOW_POLLS + 1)
  private val drops = LongArray(WINDOW_POLLS + 1)
  private var count = 0

  fun reset() { count = 0 }

  /**
   * @return true when, over the last [WINDOW_POLLS] poll intervals, more than [MIN_DROPS] frames
   *         were dropped and drops outnumbered shown frames.
   */
  fun poll(framesTotal: Long, droppedTotal: Long): Boolean {
    // A counter going backwards between polls must not read as a negative spike.
    if (count > 0 && (framesTotal < frames[(count - 1) % frames.size] || droppedTotal < drops[(count - 1) % drops.size])) reset()
    frames[count % frames.size] = framesTotal
    drops[count % drops.size] = droppedTotal
    count++
    if (count <= WINDOW_POLLS) return false
    // The sample written WINDOW_POLLS polls ago, and the slot the next poll overwrites.
    val oldest = count % frames.size
    val dropped = droppedTotal - drops[oldest]
    val shown = framesTotal - frames[oldest]
    // E.g. 150 dropped vs 120 shown gives true; 90 dropped gives false whatever was shown.
    return dropped > MIN_DROPS && dropped > shown
  }

  companion object {
    /** Number of poll intervals the comparison window spans. */
    const val WINDOW_POLLS = 4
    /** Drops over the window at or below this are ignored. */
    const val MIN_DROPS = 100L
  }
}
