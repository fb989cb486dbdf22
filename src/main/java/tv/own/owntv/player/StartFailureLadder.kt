package tv.own.owntv.player

/**
 * Fallback choice for a stream that failed to start.
 *
 * Order: swap to the sibling format, then the catch-up PHP URL, then the bounded auto-retries
 * (a hard HTTP refusal, or a session-limit refusal on a non-live stream, gets only the first
 * retry), then one tolerant-demux attempt when it is useful for the last mpv error.
 * No rungs left -> null.
 */
internal object StartFailureLadder {
    enum class Rung { ALT_FORMAT, CATCHUP_PHP, AUTO_RETRY, TOLERANT_DEMUX }

    /**
     * A hard HTTP refusal, or a session-limit refusal on a non-live stream, allows only the retry
     * taken while autoRetries is 0, even when maxRetries is higher.
     */
    data class Input(
        val live: Boolean,
        val hasUrl: Boolean,
        val autoRetries: Int,
        val maxRetries: Int,
        val altFormatAvailable: Boolean,
        val catchupPhpAvailable: Boolean,
        val triedTolerantDemux: Boolean,
        val lastMpvError: String?,
    )

    /**
     * Branches are checked top to bottom, so an available sibling format always wins over
     * catch-up, and both win over any retry.
     */
    fun next(i: Input): Rung? = when {
        i.altFormatAvailable -> Rung.ALT_FORMAT
        i.catchupPhpAvailable -> Rung.CATCHUP_PHP
        (i.autoRetries < i.maxRetries && i.hasUrl &&
            (!OwnTVPlayer.isHardHttpRefusal(i.lastMpvError) &&
                (i.live || !OwnTVPlayer.isSessionLimitRefusal(i.lastMpvError)) ||
                i.autoRetries < 1)) -> Rung.AUTO_RETRY
        /**
         * Reached once retries run out or a refusal blocks them, for example autoRetries 1 after a
         * hard HTTP refusal; skipped once triedTolerantDemux is set.
         */
        !i.triedTolerantDemux && i.hasUrl &&
            OwnTVPlayer.ladderRungUseful(OwnTVPlayer.LadderRung.TOLERANT_DEMUX, i.lastMpvError, i.live) ->
            Rung.TOLERANT_DEMUX
        else -> null
    }
}
