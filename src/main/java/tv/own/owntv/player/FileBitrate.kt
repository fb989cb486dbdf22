package tv.own.owntv.player

class FileBitrate {
  private var bytesAtStart: Long = -1
  private var bufferedAtStartMs: Long = 0

  /** Re-baseline for a new file. */
  fun restart() { bytesAtStart = -1 }

  /**
   * bits/sec of the FILE from how much input the demuxer has buffered, or null before the
   * first sample, over too tight a span, or when the measured rate is not positive.
   */
  fun bitsPerSecond(totalBytes: Long, bufferedMs: Long): Long? {
    // No baseline yet, or a counter went backwards: take this sample as the new baseline, so the
    // first call after restart() always returns null.
    if (bytesAtStart < 0 || totalBytes < bytesAtStart || bufferedMs < bufferedAtStartMs) {
      bytesAtStart = totalBytes; bufferedAtStartMs = bufferedMs; return null
    }
    val dt = bufferedMs - bufferedAtStartMs
    if (dt < MIN_SPAN_MS) return null
    // E.g. 1,000,000 bytes over 5,000 ms of buffer gives 8,000,000 * 1000 / 5000 = 1,600,000
    // bits/s.
    return ((totalBytes - bytesAtStart) * 8 * 1000 / dt).takeIf { it > 0 }
  }

  private companion object {
    const val MIN_SPAN_MS = 5_000L
  }
}
