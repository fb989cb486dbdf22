package tv.own.owntv.player

import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

/**
 * The network throughput of the playing stream, from ExoPlayer's loads while the stream-info overlay
 * is open: bits over the time spent loading them.
 */
class ThroughputTracker : AnalyticsListener {
    private var bytes = 0L
    private var loadMs = 0L

    val hasMeasured: Boolean get() = loadMs > 0

    val bitsPerSecond: Long get() = if (loadMs > 0) bytes * 8 * 1000 / loadMs else 0L

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) {
        bytes += info.bytesLoaded
        loadMs += info.loadDurationMs
    }
}
