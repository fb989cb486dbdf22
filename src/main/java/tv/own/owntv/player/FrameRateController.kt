package tv.own.owntv.player

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import tv.own.owntv.core.ui.findActivity

/** Upper bound for waiting on a display change during a hold. */
private const val DISPLAY_CHANGE_WAIT_MS = 5000L

/**
 * Sets the display refresh rate to match [fps].
 * If [videoSize] is given and [matchResolution] is enabled, also matches resolution.
 * If [holdSecs] > 0, playback is paused across a non-seamless mode switch and held
 * for that many seconds (see [holdThroughSwitch]), then resumed. Always resets on dispose.
 */
@Composable
fun AutoFrameRateEffect(
    fps: Float?,
    enabled: Boolean,
    film: PlaybackEngine? = null,
    videoSize: Pair<Int, Int>? = null,
    matchResolution: Boolean = false,
    holdSecs: Int = 0,
) {
    val activity = LocalContext.current.findActivity()
    // Resolution is only matched while a player is attached and matching is enabled;
    // otherwise it stays null and only the refresh rate is applied.
    val resolution = if (film != null && matchResolution) videoSize else null

    LaunchedEffect(activity, enabled, fps, resolution) {
        if (activity == null) return@LaunchedEffect
        if (enabled) {
            FrameRateController.apply(activity, fps ?: 0f, resolution, matchResolution = resolution != null)
        } else {
            FrameRateController.reset(activity)
        }
    }
    // Keyed only on activity, so the reset runs when leaving composition or when the activity
    // changes, not on each fps change.
    DisposableEffect(activity) { onDispose { if (activity != null) FrameRateController.reset(activity) } }

    // Hold-frame matching: subscribe to mode-switch callbacks from the controller.
    // When a non-seamless switch happens while playing, pause for [holdSecs], then resume.
    val scope = rememberCoroutineScope()
    DisposableEffect(activity, film, enabled, holdSecs) {
        if (activity == null || film == null || !enabled || holdSecs <= 0) {
            onDispose { }
        } else {
            // A newer switch supersedes an in-flight hold: cancel it so two holds
            // can't fight over the pause state.
            var hold: Job? = null
            val callback: (Boolean) -> Unit = { seamless: Boolean ->
                // Only hold on a non-seamless switch, and only while playing.
                if (!seamless && film.isPlaying.value) {
                    hold?.cancel()
                    hold = scope.launch { holdThroughSwitch(activity, film, holdSecs) }
                }
            }
            FrameRateController.onModeSwitched = callback
            onDispose {
                // Clear the callback only if it is still this effect's own; a newer effect may
                // already have installed its callback, and that one must stay.
                if (FrameRateController.onModeSwitched === callback) {
                    FrameRateController.onModeSwitched = null
                }
                hold?.cancel()
            }
        }
    }
}

/**
 * Runs one hold-frame matching cycle: pause playback, wait for the display change —
 * bounded so it can't hang — then hold extra [holdSecs] before resuming. If playback
 * is not running, do nothing, and never resume a stream the user already resumed
 * mid-hold (`watch` flips the instant playback resumes).
 */
private suspend fun holdThroughSwitch(activity: Activity, film: PlaybackEngine, holdSecs: Int) = coroutineScope {
    if (!film.isPlaying.value) return@coroutineScope
    film.togglePlayPause() // pause during the switch
    // dropWhile skips "still playing" values, then first{} suspends until
    // playback actually resumes. Started before the wait so a resume during
    // the switch is caught.
    var userResumed = false
    val watch = launch {
        film.isPlaying.dropWhile { it }.first { it }
        userResumed = true
    }
    awaitDisplayChange(activity, DISPLAY_CHANGE_WAIT_MS)
    // With holdSecs = 3 this is 3000 ms, counted after the display change or after the 5000 ms
    // cap.
    delay(holdSecs * 1000L)
    // Without this cancel, coroutineScope would wait for the watcher and keep the hold open until
    // the user resumed playback.
    watch.cancel()
    // togglePlayPause flips the state, so it must run only while paused, or it would pause a
    // stream that is already playing.
    if (!userResumed && !film.isPlaying.value) film.togglePlayPause() // resume into the new mode
}

/**
 * Suspends until the system reports a display change (via [DisplayManager]), capped
 * at [timeoutMs]. The listener is removed when it fires or when the wait is cancelled.
 */
private suspend fun awaitDisplayChange(activity: Activity, timeoutMs: Long) {
    // Without a DisplayManager the wait is skipped, so the hold is only the holdSecs delay.
    val dm = activity.getSystemService(DisplayManager::class.java) ?: return
    withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine { cont ->
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayChanged(displayId: Int) {
                    // The listener can fire more than once before it is removed, and resuming a
                    // continuation twice throws.
                    if (cont.isActive) {
                        dm.unregisterDisplayListener(this)
                        cont.resume(Unit)
                    }
                }
                override fun onDisplayAdded(displayId: Int) {}
                override fun onDisplayRemoved(displayId: Int) {}
            }
            // A main-looper Handler delivers display callbacks on the main thread.
            dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
            // This also covers the timeout, since withTimeoutOrNull ends the wait by cancelling
            // it.
            cont.invokeOnCancellation { dm.unregisterDisplayListener(listener) }
        }
    }
}

/**
 * Switches the display mode of an activity's window to a refresh rate (and, when asked, a
 * resolution) that fits the video. [onModeSwitched] hears whether each switch was seamless.
 */
object FrameRateController {
    /** Rates within this much of a multiple of the frame rate count as that multiple. */
    private const val RATE_TOLERANCE = 0.05f

    var onModeSwitched: ((seamless: Boolean) -> Unit)? = null

    /** Picks the mode for [fps] (0 = no preference) and sets it on the window. */
    fun apply(activity: Activity, fps: Float, resolution: Pair<Int, Int>?, matchResolution: Boolean) {
        val display = activity.windowManager.defaultDisplay ?: return
        val current = display.mode
        val target = if (fps <= 0f) null else bestMode(display.supportedModes.toList(), current, fps, resolution.takeIf { matchResolution })
        val params = activity.window.attributes
        val wantedId = target?.modeId ?: 0
        if (params.preferredDisplayModeId == wantedId) return
        params.preferredDisplayModeId = wantedId
        activity.window.attributes = params
        if (target != null && target.modeId != current.modeId) onModeSwitched?.invoke(isSeamless(current, target))
    }

    /** Hands the display mode back to the system. */
    fun reset(activity: Activity) {
        val params = activity.window.attributes
        if (params.preferredDisplayModeId == 0) return
        params.preferredDisplayModeId = 0
        activity.window.attributes = params
    }

    /** The refresh rate the display could switch to for [fps], when it plays it better than now. */
    fun betterRefreshRateFor(activity: Activity, fps: Float): Float? {
        val display = activity.windowManager.defaultDisplay ?: return null
        val current = display.mode
        if (fitsRate(current.refreshRate, fps)) return null
        return bestMode(display.supportedModes.toList(), current, fps, null)?.refreshRate
    }

    fun currentRefreshRate(activity: Activity): Float? = activity.windowManager.defaultDisplay?.mode?.refreshRate

    /** An exact whole multiple of [fps] (24 in 48, 25 in 50, 23.976 in 23.976). */
    internal fun fitsRate(rate: Float, fps: Float): Boolean {
        if (fps <= 0f) return false
        val ratio = rate / fps
        val whole = kotlin.math.round(ratio)
        return whole >= 1f && kotlin.math.abs(rate - whole * fps) <= RATE_TOLERANCE * whole
    }

    /**
     * Among modes of the wanted size (the current one unless [resolution] is given) whose rate fits
     * [fps], the lowest multiple, and of those the rate closest to it; null when none fits.
     */
    private fun bestMode(modes: List<android.view.Display.Mode>, current: android.view.Display.Mode, fps: Float, resolution: Pair<Int, Int>?): android.view.Display.Mode? {
        val sized = resolution?.let { (w, h) -> modes.filter { it.physicalWidth >= w && it.physicalHeight >= h }.minByOrNull { it.physicalWidth * it.physicalHeight } }
        val width = sized?.physicalWidth ?: current.physicalWidth
        val height = sized?.physicalHeight ?: current.physicalHeight
        return modes.filter { it.physicalWidth == width && it.physicalHeight == height && fitsRate(it.refreshRate, fps) }
            .minWithOrNull(
                compareBy<android.view.Display.Mode>(
                    { kotlin.math.round(it.refreshRate / fps) },
                    { kotlin.math.abs(it.refreshRate - kotlin.math.round(it.refreshRate / fps) * fps) },
                ),
            )
    }

    private fun isSeamless(from: android.view.Display.Mode, to: android.view.Display.Mode): Boolean =
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
            from.physicalWidth == to.physicalWidth && from.physicalHeight == to.physicalHeight &&
            from.alternativeRefreshRates.any { kotlin.math.abs(it - to.refreshRate) < RATE_TOLERANCE }
}
