package tv.own.owntv.features.shell.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.theme.mpx

/** Confirmation shown before exiting the app. */
@Composable
fun ExitDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This composable keeps no state and passes both callbacks through untouched, so the caller
    // decides what confirming and dismissing do. Back confirms, as the dialog says.
    StageConfirm(
        title = stringResource(R.string.content_exit_owntv),
        body = stringResource(R.string.content_exit_confirmation),
        confirm = stringResource(R.string.common_exit),
        onConfirm = onConfirm,
        onCancel = onDismiss,
        width = 560.mpx,
        onBack = onConfirm,
    )
}
