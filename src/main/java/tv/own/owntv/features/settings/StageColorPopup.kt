package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.ui.components.TextInputDialog
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.mpx

/**
 * Picks a colour: the [preview] on top, a swatch per choice (each saves itself when picked), the
 * colour from when the popup opened ([before], which [onPick]s back to it) beside the [current] one,
 * and the current colour's hex, which opens a field for typing one; [onEntered] gets what was typed
 * as `#RRGGBB`, or null when it is no colour. Cancel runs [onCancel]; both buttons close.
 */
@Composable
internal fun StageColorPopup(
    eyebrow: String,
    title: String,
    choices: List<ColorChoice>,
    before: Color,
    current: Color,
    onPick: (String) -> Unit,
    onCancel: () -> Unit,
    onEntered: (String?) -> Unit,
    onDismiss: () -> Unit,
    preview: @Composable () -> Unit,
) {
    var typing by remember { mutableStateOf(false) }
    StagePopup(
        onDismiss = onDismiss,
        title = title,
        eyebrow = eyebrow,
        buttons = {
            StagePopupButton(stringResource(R.string.common_cancel), onClick = { onCancel(); onDismiss() }, primary = false)
            StagePopupButton(stringResource(R.string.common_done), onClick = onDismiss)
        },
    ) {
        Box(Modifier.fillMaxWidth().padding(bottom = 16.mpx), contentAlignment = Alignment.Center) { preview() }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
            choices.forEach { choice -> ColorSwatch(choice.color, choice.pick) }
        }
        Row(Modifier.padding(top = 18.mpx), horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
            ColorSwatch(before) { onPick(before.hexOf()) }
            ColorSwatch(current) {}
            StagePopupButton(current.hexOf(), onClick = { typing = true }, primary = false, compact = true)
        }
    }
    if (typing) {
        TextInputDialog(
            title = title,
            initial = current.hexOf(),
            onConfirm = { onEntered(parseHexColor(it)); typing = false },
            onDismiss = { typing = false },
        )
    }
}

@Composable
private fun ColorSwatch(color: Color, onClick: () -> Unit) {
    StageSurface(onClick = onClick, radius = 12.mpx, modifier = Modifier.size(56.mpx)) {
        Box(Modifier.size(56.mpx).background(color, RoundedCornerShape(12.mpx)))
    }
}

private fun Color.hexOf(): String = "#%06X".format(toArgb() and 0xFFFFFF)

/** `#RRGGBB` (or `RRGGBB`) in upper case, or null when [text] is no such colour. */
internal fun parseHexColor(text: String): String? =
    text.trim().removePrefix("#").takeIf { it.length == 6 && it.all { c -> c.isDigit() || c.lowercaseChar() in 'a'..'f' } }
        ?.let { "#" + it.uppercase() }
