package tv.own.owntv.player

import android.content.Context
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import tv.own.owntv.core.network.StreamingHttpClient
import tv.own.owntv.core.settings.SettingsRepository

/**
 * The home hero's muted trailer preview. It never starts while the main player has a stream
 * ([hasActiveStream]), so the two don't compete for the decoder.
 */
class HeroPreviewEngine(
    private val context: Context,
    private val http: StreamingHttpClient,
    private val settings: SettingsRepository,
    private val hasActiveStream: () -> Boolean,
) {
    private var exo: ExoPlayer? = null

    fun play(url: String, surface: Surface?) {
        stop()
        if (hasActiveStream()) return
        exo = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(http.client)))
            .build().apply {
                volume = 0f
                surface?.let(::setVideoSurface)
                setMediaItem(MediaItem.fromUri(url))
                playWhenReady = true
                prepare()
            }
    }

    fun stop() {
        exo?.release()
        exo = null
    }
}
