package tv.own.owntv.player

import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer

/** The "Bitrate" row: measured throughput, else the selected video format's
 *  average bitrate. */
internal fun bitrateRow(f: Format, throughputTracker: ThroughputTracker): StreamInfoRow? {
    // A throughput is used only once measured and above zero; otherwise the format's bitrate, and
    // with neither the row is omitted.
    val bps =
        throughputTracker.takeIf { it.hasMeasured }?.bitsPerSecond?.takeIf { it > 0 }
            ?: f.bitrate.takeIf { it > 0 }?.toLong()
    return bps?.let { StreamInfoRow(StreamInfoLabel.BITRATE, StreamInfoValue.Bitrate(it)) }
}

/** The "Buffer" row: buffer ahead of the playhead plus the session's
 *  dropped frames, null when both are zero/unknown. */
internal fun bufferRow(p: ExoPlayer, dropsBaseline: Int): StreamInfoRow? {
    // The decoder counters are written on the decoder's thread; ensureUpdated()
    // makes those writes visible before they are read here.
    val drops =
        p.videoDecoderCounters?.let {
            it.ensureUpdated()
            (it.droppedBufferCount - dropsBaseline).coerceAtLeast(0).toLong()
        }
    val buffered = p.totalBufferedDuration.takeIf { it > 0 }
    // Whenever decoder counters exist, the row is produced, even with zero drops.
    return if (buffered != null || drops != null) {
        StreamInfoRow(StreamInfoLabel.BUFFER, StreamInfoValue.Buffer(buffered, drops))
    } else null
}

/**
 * Current dropped-frame count from the video decoder counters. null player or
 * no counters → 0.
 */
internal fun currentDroppedFrames(p: ExoPlayer?): Int {
    val counters = p?.videoDecoderCounters ?: return 0
    // The counters are written on the decoder's thread; ensureUpdated() makes
    // those writes visible before they are read here.
    counters.ensureUpdated()
    // The cumulative count, not baseline-adjusted, suitable as a later dropsBaseline.
    return counters.droppedBufferCount
}
