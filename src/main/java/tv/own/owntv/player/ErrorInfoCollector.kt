package tv.own.owntv.player

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each playback failure into the sanitized [ErrorInfo] (and logs it), or clears it
 * when the failure goes away.
 */
internal class ErrorInfoCollector(private val player: OwnTVPlayer) : FlowCollector<PlaybackFailure?> {
    override suspend fun emit(value: PlaybackFailure?) {
        var info: ErrorInfo? = null
        if (value != null) {
            // Prefers the diagnostics' recent error over load's last mpv error; when both are
            // null, reason is null too.
            val raw = player.diagnostics.recentError() ?: player.load.lastMpvError
            val reason = raw?.let { PlayerErrors.reasonFor(it) }
            info = ErrorInfo(reason, player.mediaSpec(), raw)
            PlaybackErrorLog.log(
                player.context,
                if (player.exoActive) "exoplayer" else "mpv",
                player.isLiveContent(),
                info,
            )
        }
        // Also assigned when null, so a cleared failure clears the exposed info.
        player._errorInfo.value = info
    }
}
