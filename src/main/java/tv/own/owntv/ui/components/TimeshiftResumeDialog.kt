package tv.own.owntv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageConfirm

/**
 * Asks whether to resume timeshift playback or jump back to the live edge.
 */
@Composable
fun TimeshiftResumeDialog(onResume: () -> Unit, onGoLive: () -> Unit) {
    // Dismissing the dialog is wired to going live, so the dismiss button is the go-live action
    // rather than a plain cancel.
    StageConfirm(
        title = stringResource(R.string.player_timeshift_resume_title),
        body = stringResource(R.string.player_timeshift_resume_message),
        confirm = stringResource(R.string.common_resume),
        onConfirm = onResume,
        onCancel = onGoLive,
        cancel = stringResource(R.string.player_go_live),
    )
}
