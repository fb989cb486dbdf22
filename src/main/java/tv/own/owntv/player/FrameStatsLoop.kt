package tv.own.owntv.player

import kotlinx.coroutines.delay

/**
 * Frame-health diagnostics for the MPV backend. Every 10 s, while this load is
 * current and ExoPlayer is not active, reads `estimated-vf-fps` /
 * `frame-drop-count` / `decoder-frame-drop-count` / `mistimed-frame-count` /
 * `vo-delayed-frame-count` / `demuxer-cache-duration` and records one line in
 * [LiveDiagnosticsLog].
 */
internal suspend fun logFrameStats(gen: Int, player: OwnTVPlayer) {
    delay(10_000L)
    // Both conditions are checked again after every 10 s wait, so the loop ends once a newer load
    // starts or ExoPlayer takes over.
    while (gen == player.loadGeneration && !player.exoActive) {
        // A null result from readOnMpv logs nothing for this round, but the loop keeps going.
        player.readOnMpv { m ->
            "mpv frames: est-vf-fps=${m.getPropertyString("estimated-vf-fps")} " +
                "drops=${m.getPropertyString("frame-drop-count")} " +
                "decoder-drops=${m.getPropertyString("decoder-frame-drop-count")} " +
                "mistimed=${m.getPropertyString("mistimed-frame-count")} " +
                "vo-delayed=${m.getPropertyString("vo-delayed-frame-count")} " +
                "cache=${m.getPropertyString("demuxer-cache-duration")}s"
        }?.let { LiveDiagnosticsLog.event(it) }
        delay(10_000L)
    }
}
