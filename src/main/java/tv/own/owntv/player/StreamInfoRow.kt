package tv.own.owntv.player

import android.content.res.Resources
import androidx.annotation.StringRes
import tv.own.owntv.R

/** One line of the stream-info overlay: what it shows and its value. */
data class StreamInfoRow(val label: StreamInfoLabel, val value: StreamInfoValue)

enum class StreamInfoLabel(@StringRes val titleRes: Int) {
    ENGINE(R.string.player_stream_info_engine),
    ADDRESS(R.string.player_stream_info_address),
    RESOLUTION(R.string.player_stream_info_resolution),
    VIDEO(R.string.player_stream_info_video),
    AUDIO(R.string.player_stream_info_audio),
    BITRATE(R.string.player_stream_info_bitrate),
    BUFFER(R.string.player_stream_info_buffer),
}

sealed interface StreamInfoValue {
    data class Text(val text: String) : StreamInfoValue

    data class Bitrate(val bitsPerSecond: Long) : StreamInfoValue

    /** Buffered media ahead of the playhead and the frames dropped this session; null = unknown. */
    data class Buffer(val bufferedMs: Long?, val droppedFrames: Long?) : StreamInfoValue

    fun displayText(resources: Resources): String = when (this) {
        is Text -> text
        // 1,600,000 bits/s reads "1.6 Mbit/s"; under one megabit it reads in kbit/s.
        is Bitrate -> if (bitsPerSecond >= 1_000_000) "%.1f Mbit/s".format(bitsPerSecond / 1_000_000.0)
            else "${bitsPerSecond / 1000} kbit/s"
        is Buffer -> resources.getString(
            R.string.player_stream_info_buffer_value,
            bufferedMs?.let { "%.1f s".format(it / 1000.0) } ?: "?",
            droppedFrames?.toString() ?: "?",
        )
    }
}
