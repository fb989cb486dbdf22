/*
 * Plays a list of video keys in a full-screen dialog through the android-youtube-player library's
 * view, with the title, position and quality shown underneath. The view is built once and
 * initialised by hand, and the remembered states for player, key index, time, duration, failure,
 * quality and playing are handed to its listener. The composable itself only reads those states,
 * to draw and to decide what OK does. Two disposable effects tie the view to the composition and
 * to the host lifecycle. Focus is requested on the box so that it receives the remote's keys.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import tv.own.owntv.R
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * A trailer over the whole screen in the YouTube player, trying [keys] in order: its title, time and quality
 * below, or a line once none of the keys plays. OK pauses and plays on; Back, or the trailer's end, calls [onExit].
 */
@Composable
fun TrailerPlayer(title: String, keys: List<String>, onExit: () -> Unit) {
    val context = LocalContext.current
    val player = remember { mutableStateOf<YouTubePlayer?>(null) }
    val keyIndex = remember { mutableIntStateOf(0) }
    val currentSec = remember { mutableFloatStateOf(0f) }
    val durationSec = remember { mutableFloatStateOf(0f) }
    val failed = remember { mutableStateOf(false) }
    val quality = remember { mutableStateOf<PlaybackQuality?>(null) }
    val playing = remember { mutableStateOf(false) }
    // The view is built inside remember, so one view and one initialisation last across
    // recompositions. Automatic initialisation is off, so the call below, with controls(0) hiding
    // the player's own controls, is the only initialisation.
    val view = remember {
        YouTubePlayerView(context).apply {
            enableAutomaticInitialization = false
            val listener = TrailerPlayerListener(keys, player, keyIndex, currentSec, durationSec, failed, quality, onExit, playing)
            initialize(listener, IFramePlayerOptions.Builder().controls(0).build())
        }
    }
    DisposableEffect(view) { TrailerPlayerDisposer(this, player, view) }
    // The player pauses while the app is in the background.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The view is registered as a lifecycle observer and removed again on dispose, so a closed
    // trailer stops receiving lifecycle events.
    DisposableEffect(lifecycle) {
        lifecycle.addObserver(view)
        onDispose { lifecycle.removeObserver(view) }
    }
    val focus = remember { FocusRequester() }
    // Focus goes to the box below so that its key handler sees OK. runCatching covers a request
    // made before the requester is attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Dialog(onDismissRequest = onExit, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focus)
                .focusable()
                .onKeyEvent { e ->
                    val ok = e.key == Key.DirectionCenter || e.key == Key.Enter
                    // The handler claims both the down and the up of OK but toggles only on key
                    // up, so one press toggles once. Before the player is ready, the press is
                    // still consumed but does nothing.
                    if (ok && e.type == KeyEventType.KeyUp) player.value?.let { if (playing.value) it.pause() else it.play() }
                    ok
                },
        ) {
            // Once the trailer has failed, the view is dropped from the layout and only the text
            // remains.
            if (!failed.value) AndroidView({ view }, Modifier.fillMaxSize())
            Column(
                Modifier.align(Alignment.BottomStart).padding(48.mpx),
                verticalArrangement = Arrangement.spacedBy(8.mpx),
            ) {
                Text(title, color = StageColors.Text, style = stageText(30, 800))
                val line = if (failed.value) {
                    stringResource(R.string.trailer_unavailable)
                } else {
                    // For example, 75.5 s of 150 s at a quality named HD720 reads "1:15 / 2:30 ·
                    // hd720". The quality part is left out while it is null.
                    listOfNotNull(
                        "${formatTimestamp((currentSec.floatValue * 1000).toLong())} / ${formatTimestamp((durationSec.floatValue * 1000).toLong())}",
                        quality.value?.name?.lowercase(),
                    ).joinToString(" · ")
                }
                Text(line, color = StageColors.Muted, style = stageText(18, 700))
            }
        }
    }
}
