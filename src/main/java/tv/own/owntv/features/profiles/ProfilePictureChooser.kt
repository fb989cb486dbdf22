package tv.own.owntv.features.profiles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.ui.components.BackgroundImageChooserDialog
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.RemoteBackgroundDialog
import tv.own.owntv.ui.components.StorageBrowser
import java.io.File

/**
 * Profile-picture chooser — the same local-or-remote picker the background-image
 * setting uses: a choice step, then the on-device [StorageBrowser] ("My own
 * picture") or the remote-image dialog, returning the [File] picked. The remote
 * path reuses the receiver of [SettingsViewModel]; a picture received from the phone, a
 * temporary file of its own, goes to [onReceived].
 */
@Composable
internal fun ProfilePictureChooser(
    hasImage: Boolean,
    onPicked: (File) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    onReceived: (File) -> Unit = onPicked,
) {
    // Held with remember, so each time the chooser enters composition it starts again on the
    // choice step.
    var source by remember { mutableStateOf(Source.CHOOSE) }
    when (source) {
        Source.CHOOSE -> BackgroundImageChooserDialog(
            hasImage = hasImage,
            onPickLocal = { source = Source.LOCAL },
            onPickRemote = { source = Source.REMOTE },
            onClear = onClear,
            onDismiss = onDismiss,
        )
        // Only the remote dialog can step back to the choice step; dismissing this browser closes
        // the whole chooser, and it lists only the five image extensions given.
        Source.LOCAL -> StorageBrowser(
            title = stringResource(R.string.profiles_avatar_own_picture),
            mode = BrowseMode.FILE,
            onPick = onPicked,
            onDismiss = onDismiss,
            fileExtensions = setOf("png", "jpg", "jpeg", "webp", "bmp"),
        )
        Source.REMOTE -> {
            // The view model is resolved only once the remote branch composes, so the local path
            // and the choice step never obtain a SettingsViewModel.
            val vm: SettingsViewModel = koinViewModel()

            // Collection stops while the lifecycle is below STARTED.
            val remoteState by vm.remoteState.collectAsStateWithLifecycle()
            val remoteImages = vm.remoteImages

            RemoteBackgroundDialog(
                state = remoteState,
                images = remoteImages,
                onStart = vm::startRemoteImageListener,
                onStop = vm::stopRemoteListener,
                onImageReceived = onReceived,
                onDismiss = { source = Source.CHOOSE },
            )
        }
    }
}

private enum class Source { CHOOSE, LOCAL, REMOTE }
