/*
 * Shows a popup whenever the guard's prompt flow holds a non-null value, naming that prompt's
 * playlist in the body. Every way out reports back through guard.answer, passing the checkbox
 * state as remember. Dismissing the popup or pressing the primary button answers watch = true,
 * while the other button answers watch = false and then calls onClosePlayer.
 */
package tv.own.owntv.features.downloads

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.download.DownloadWatchGuard
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupCheck
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.mpx

@Composable
fun DownloadWatchPrompt(
    onClosePlayer: () -> Unit,
    guard: DownloadWatchGuard = koinInject(),
) {
    // Collection pauses while the lifecycle is below STARTED, so no prompt appears while the
    // screen is in the background.
    val prompt by guard.prompt.collectAsStateWithLifecycle()
    // A null prompt renders nothing at all.
    val current = prompt ?: return
    // Local state and focus are reset for each new prompt.
    key(current) {
        // Starts unchecked for every prompt, and each answer lambda reads its value at click time
        // rather than capturing it at composition.
        var remember by remember { mutableStateOf(false) }
        val focusWatch = remember { FocusRequester() }
        // With the Unit key, this runs once per key(current) block, so focus moves to the primary
        // button once for each new prompt.
        LaunchedEffect(Unit) {
            delay(60)
            // requestFocus throws if the requester is not yet attached, so the short delay above
            // gives layout a chance to attach it, and any remaining failure is swallowed.
            runCatching { focusWatch.requestFocus() }
        }
        // Dismissing counts as choosing to watch, not as a cancel.
        StagePopup(
            onDismiss = { guard.answer(watch = true, remember = remember) },
            title = stringResource(R.string.content_download_watch_title),
            body = stringResource(R.string.content_download_watch_body, current.playlistName),
            width = 820.mpx,
            buttons = {
                StageButton(
                    label = stringResource(R.string.content_download_watch_keep),
                    onClick = {
                        guard.answer(watch = false, remember = remember)
                        onClosePlayer()
                    },
                    height = 56.mpx,
                    fontSize = 19,
                )
                StageButton(
                    label = stringResource(R.string.content_download_watch_watch),
                    onClick = { guard.answer(watch = true, remember = remember) },
                    modifier = Modifier.focusRequester(focusWatch),
                    height = 56.mpx,
                    fontSize = 19,
                    primary = true,
                )
            },
        ) {
            Column(modifier = Modifier.padding(top = 4.mpx)) {
                // Clicking toggles the flag that is sent with whichever answer follows.
                StagePopupOption(
                    title = stringResource(R.string.content_download_watch_remember),
                    onClick = { remember = !remember },
                    trailing = { focused -> StagePopupCheck(remember, focused) },
                )
            }
        }
    }
}
