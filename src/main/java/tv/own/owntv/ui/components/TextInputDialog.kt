/*
 * Shows a popup with one editable text field, seeded from initial, and reports the result through
 * callbacks. The text lives in local state that the field row edits. A delayed effect moves focus
 * into the field once the popup opens. Confirm passes the trimmed text to onConfirm, while cancel
 * and the optional delete button only call their own callbacks.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx

@Composable
fun TextInputDialog(
    title: String,
    initial: String = "",
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    label: String? = null,
    confirmLabel: String? = null,
    hint: String? = null,
    onDelete: (() -> Unit)? = null,
    allowBlank: Boolean = true,
) {
    // A null label or confirmLabel falls back to shared string resources, so callers pass these
    // only to override the defaults.
    val resolvedLabel = label ?: stringResource(R.string.common_name)
    val resolvedConfirmLabel = confirmLabel ?: stringResource(R.string.common_save)
    // The remember call has no keys, so a later change to initial does not reset text typed while
    // the dialog stays composed.
    var value by remember { mutableStateOf(initial) }
    // The same remembered requester is attached to the field below and requested by the effect.
    val focus = remember { FocusRequester() }
    // Give the popup a moment to lay out before moving focus into the field.
    LaunchedEffect(Unit) { delay(80); runCatching { focus.requestFocus() } }

    // The confirm handler checks blankness before trimming: with allowBlank false, "   " is
    // ignored, while " a " confirms as "a".
    StagePopup(
        title = title,
        body = hint,
        width = 820.mpx,
        onDismiss = onDismiss,
        buttons = {
            if (onDelete != null) {
                // The delete button is composed only when onDelete is non-null.
                StageButton(
                    label = stringResource(R.string.common_delete),
                    onClick = onDelete,
                    height = 56.mpx,
                    fontSize = 19,
                )
            }
            StageButton(
                label = stringResource(R.string.common_cancel),
                onClick = onDismiss,
                height = 56.mpx,
                fontSize = 19,
            )
            val submit = remember(allowBlank, onConfirm) {
                { if (allowBlank || value.isNotBlank()) onConfirm(value.trim()) }
            }
            StageButton(
                label = resolvedConfirmLabel,
                onClick = submit,
                height = 56.mpx,
                fontSize = 19,
                primary = true,
            )
        },
    ) {
        // Each edit is written back into value, and the confirm handler reads it when clicked.
        StageFieldRow(
            icon = OwnTVIcon.PENCIL,
            label = resolvedLabel,
            value = value,
            onValueChange = { value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
        )
    }
}
