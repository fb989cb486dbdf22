/*
 * Shows a notice that a content restore was incomplete, formatting the given description into its
 * message and passing dismissal to onDismiss.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageNotice

@Composable
fun IncompleteRestoreDialog(
    description: String,
    onDismiss: () -> Unit,
) {
    StageNotice(
        title = stringResource(R.string.content_restore_incomplete_title),
        body = stringResource(R.string.content_restore_incomplete_message, description),
        onDismiss = onDismiss,
    )
}
