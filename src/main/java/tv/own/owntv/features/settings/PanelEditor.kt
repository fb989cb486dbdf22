package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.tv.material3.Text
import tv.own.owntv.core.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** An editor shown in the settings page's side card instead of a popup; [owner] is the call that put it there. */
internal class PanelEditor(
    val owner: Any,
    val onDismiss: () -> Unit,
    val content: @Composable () -> Unit,
)

/**
 * Hands [content] to the side card of the settings page around, if there is one, and answers
 * whether it did: the caller shows its popup only when this is false. The editor goes when the
 * caller stops calling this; when the card closes it, [onDismiss] runs.
 */
@Composable
internal fun panelEditor(onDismiss: () -> Unit, content: @Composable () -> Unit): Boolean {
    val panel = LocalSettingsPanel.current ?: return false
    val token = remember { Any() }
    SideEffect {
        val current = panel.editor
        if (current == null || current.owner !== token) panel.editor = PanelEditor(token, onDismiss, content)
    }
    DisposableEffect(panel, token) { PanelEditorOwnerDisposable(panel, token) }
    return true
}

/** Shows [editor] in the side card; closing the card reports the dismissal to the editor's caller. */
@Composable
internal fun PanelEditorHost(editor: PanelEditor) {
    val view = LocalView.current
    DisposableEffect(editor) { PanelEditorDisposable(view, editor.onDismiss) }
    editor.content()
}

/**
 * The side-card stepper: ◀ value ▶ (the remote's left and right step too), an optional [fieldHelp]
 * under it, Reset when [onReset] is given, and Done.
 */
@Composable
internal fun PanelStepper(
    value: String,
    onAdjust: (Int) -> Unit,
    onReset: (() -> Unit)?,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
    fieldHelp: (@Composable () -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.45f), verticalArrangement = Arrangement.spacedBy(14.mpx)) {
        StageSurface(
            onClick = onDismiss,
            radius = 20.mpx,
            modifier = Modifier
                .fillMaxWidth()
                .height(72.mpx)
                .onPreviewKeyEvent { event ->
                    val step = when (event.key) {
                        Key.DirectionLeft -> -1
                        Key.DirectionRight -> 1
                        else -> return@onPreviewKeyEvent false
                    }
                    if (enabled && event.type == KeyEventType.KeyDown) onAdjust(step)
                    true
                },
            enabled = enabled,
            contentAlignment = Alignment.Center,
        ) { focused ->
            val ink = if (focused) StageColors.Text else StageColors.Muted
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                tv.own.owntv.ui.components.OwnTVIcon(OwnTVIcon.BACK, ink, Modifier.size(22.mpx))
                Text(value, Modifier.weight(1f), color = StageColors.Text, style = stageText(28, 800), textAlign = TextAlign.Center, maxLines = 1)
                tv.own.owntv.ui.components.OwnTVIcon(OwnTVIcon.CHEVRON, ink, Modifier.size(22.mpx))
            }
        }
        fieldHelp?.invoke()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.mpx, Alignment.End)) {
            if (onReset != null) StageButton(stringResource(R.string.common_reset), onReset, height = 52.mpx, fontSize = 18)
            StageButton(stringResource(R.string.common_ok), onDismiss, height = 52.mpx, fontSize = 18, primary = true)
        }
    }
}
