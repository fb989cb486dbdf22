/*
 * Shows two TV popups that drive a companion server: one receives backups for restore, the other
 * offers a backup for download. Both screens call onStop when they leave composition. Both move
 * focus to their Back or Done button whenever the kind of server state changes. The restore screen
 * calls onStart on entry and forwards every file from the backups flow to onBackupReceived.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.R
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.ui.components.StageCompanionStatus
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
internal fun RemoteBackupRestoreScreen(
    state: CompanionServerState,
    backups: Flow<File>,
    onStart: (Int) -> Unit,
    onStop: () -> Unit,
    onBackupReceived: (File) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val actionFocus = remember { FocusRequester() }
    // The effect is keyed on the state's class, not its value, so focus is re-requested only when
    // the kind of state changes (for example Failed to Locked). runCatching drops the error if the
    // requester is not yet attached.
    LaunchedEffect(state::class) { runCatching { actionFocus.requestFocus() } }
    LaunchedEffect(Unit) { onStart(8089) }
    // If a different flow instance is passed, collection restarts. Each file is handed on only
    // while this screen stays composed.
    LaunchedEffect(backups) { backups.collect(onBackupReceived) }
    // Pairs with the onStart call above, so the server is stopped however the screen is left.
    DisposableEffect(Unit) { onDispose(onStop) }

    StagePopup(
        title = stringResource(R.string.settings_restore_remote_title),
        body = stringResource(R.string.settings_restore_remote_description),
        onDismiss = onBack,
        modifier = modifier,
        width = 820.mpx,
        buttons = {
            if (state is CompanionServerState.Failed) {
                // Retry uses the same 8089 argument as the first start.
                StageButton(stringResource(R.string.settings_try_again), { onStart(8089) }, height = 56.mpx, fontSize = 19)
            } else if (state == CompanionServerState.Locked) {
                StageButton(stringResource(R.string.settings_new_pin), { onStart(8089) }, height = 56.mpx, fontSize = 19)
            }
            StageButton(stringResource(R.string.common_back), onBack, Modifier.focusRequester(actionFocus), height = 56.mpx, fontSize = 19)
        },
    ) {
        StageCompanionStatus(state)
    }
}

@Composable
internal fun RemoteBackupExportScreen(
    state: CompanionServerState,
    preparing: Boolean,
    onStop: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val actionFocus = remember { FocusRequester() }
    LaunchedEffect(state::class) { runCatching { actionFocus.requestFocus() } }
    // This screen never calls onStart, so it only stops a server that was started elsewhere.
    DisposableEffect(Unit) { onDispose(onStop) }

    StagePopup(
        title = stringResource(R.string.settings_download_remote_title),
        body = stringResource(R.string.settings_download_remote_description),
        onDismiss = onBack,
        modifier = modifier,
        width = 820.mpx,
        buttons = {
            StageButton(stringResource(R.string.common_done), onBack, Modifier.focusRequester(actionFocus), height = 56.mpx, fontSize = 19)
        },
    ) {
        // While preparing is true, the server status stays hidden.
        if (preparing) {
            Text(
                text = stringResource(R.string.settings_preparing_backup),
                color = StageColors.Muted,
                style = stageText(18, 500),
            )
        } else {
            StageCompanionStatus(state)
        }
    }
}
