package tv.own.owntv.player

class FilmWatchdog {

  /** How long the picture has stayed still while playing and not buffering. */
  var stillForMs = 0L
    private set
  /**
   * 0 means the still clock is not running.
   */
  private var stillSince = 0L

  /**
   * The position at the first observed frame — the probe's anchor. Playback counts as proven
   * only once the position moves past it.
   */
  var openedAtPos = -1L
    private set

  /**
   * Decides the probe's next verdict from one tick of Activity-owned facts, updating the
   * anchor and the still clock. [bitrateKnown] is evaluated only when a loaded file has had
   * decoder time past the metadata grace period.
   */
  suspend fun step(t: Tick, bitrateKnown: suspend () -> Boolean): Step {
    // A frame is present: a rendered frame alone is not proof of playback, the position must advance.
    if (t.heightPx > 0) {
      // Set once per watchdog; later frames are measured against this first position.
      if (openedAtPos < 0) openedAtPos = t.positionMs
      // Position moved past the anchor by 2 s — the decoder provably advanced.
      if (t.positionMs > openedAtPos + 2_000L) return Step.PLAYING
      // Only a tick that reads playing && !buffering is still-time evidence.
      if (t.playing && !t.buffering) {
        if (stillSince == 0L) stillSince = t.now
        stillForMs = t.now - stillSince
        if (stillForMs < 8_000L) return Step.WAIT
        // Frozen past the threshold: one reset first, then hand off.
        return if (!t.triedFrozenReset) Step.FROZEN_RESET else Step.FROZEN_AGAIN
      }
      // Buffering or paused — not frozen evidence, so the still clock restarts.
      stillSince = 0L
      return Step.WAIT
    }

    // No frame yet.
    if (t.fileLoaded && t.elapsedMs > 5_000L && t.positionMs > 0 && t.noVideoTrack) {
      return Step.NO_VIDEO_TRACK
    }
    if (!t.fileLoaded && t.sessionRefused) return Step.SESSION_REFUSED
    if (!t.fileLoaded && t.elapsedMs > 10_000L) {
      // The caller's triedOpenReset flag picks one reset first, then OPEN_AGAIN.
      return if (!t.triedOpenReset) Step.OPEN_RESET else Step.OPEN_AGAIN
    }
    // && short-circuits, so bitrateKnown() runs only once the earlier conditions hold. A loaded
    // file with no bitrate reports LOADED_NO_METADATA before NO_FRAME can.
    if (t.fileLoaded && t.elapsedMs > 6_000L && t.decoderHadTime && !bitrateKnown()) {
      return Step.LOADED_NO_METADATA
    }
    if (t.fileLoaded && t.elapsedMs > 7_000L && t.decoderHadTime) return Step.NO_FRAME
    return Step.WAIT
  }

  enum class Step { WAIT, PLAYING, FROZEN_RESET, FROZEN_AGAIN, NO_VIDEO_TRACK, SESSION_REFUSED, OPEN_RESET, OPEN_AGAIN, LOADED_NO_METADATA, NO_FRAME }
  /** One probe tick's inputs — plain values the Activity reads. */
  data class Tick(
    val now: Long, val elapsedMs: Long, val heightPx: Int, val positionMs: Long,
    val playing: Boolean, val buffering: Boolean, val fileLoaded: Boolean,
    val decoderHadTime: Boolean, val noVideoTrack: Boolean, val sessionRefused: Boolean, val archive: Boolean,
    val triedFrozenReset: Boolean, val triedOpenReset: Boolean,
  )
}
