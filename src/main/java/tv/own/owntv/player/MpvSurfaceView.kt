package tv.own.owntv.player

import android.content.Context
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/** The view the main player draws on, mpv or ExoPlayer: its surface belongs to the player while it lives. */
class MpvSurfaceView(context: Context, private val player: OwnTVPlayer) : SurfaceView(context), SurfaceHolder.Callback {
    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) = player.attachSurface(holder.surface)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = player.detachSurface()

    /** Tells the display the video's frame rate (0 = none), so it can pick a matching refresh rate. */
    fun applyVideoFrameRate(fps: Float) {
        // The holder has no surface yet until the window gives it one.
        val surface: Surface? = holder.surface
        if (Build.VERSION.SDK_INT < 30 || surface?.isValid != true) return
        surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
    }
}
