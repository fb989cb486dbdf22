package tv.own.owntv.player

import android.view.Surface

import kotlinx.coroutines.delay

/** After a short delay, start Exo on the attached Surface with [url] at
 *  [pos]; does nothing if no Surface is attached. */
internal suspend fun OwnTVPlayer.fallbackToExoVodSurface(url: String, pos: Long) {
    delay(500)
    // Surface is read after the delay, so one attached meanwhile is used.
    val s: Surface = attachedSurface ?: return
    startExo(url, pos, s, null)
}
