/*
 * Renders one editable text row whose look and side-card help follow the field's own focus. The
 * BasicTextField's focus callback sets a local flag, which draws an accent ring, tints the icon
 * and pushes help into the settings panel when one is provided through LocalSettingsPanel. The
 * text is controlled: the row shows value and reports edits through onValueChange, so the caller
 * must feed changes back for typing to appear. The placeholder sits under the field in the same
 * Box. Password-style keyboard types mask the text, and onSubmit switches the IME action to Done.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.drawOuterRing
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * A text entry row: glyph, [label] above the field, [placeholder] while empty; focused it shows [help] in the side card.
 * A password or PIN [keyboardType] masks what is typed.
 */
@Composable
internal fun StageFieldRow(
    icon: OwnTVIcon,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    help: SettingHelp? = null,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    secondary: String? = null,
    onSubmit: (() -> Unit)? = null,
) {
    // Null outside a settings panel; then help is never pushed anywhere.
    val panel = LocalSettingsPanel.current
    // Set only by the text field's focus callback below; it drives the ring, the icon tint and the
    // help updates.
    var focused by remember { mutableStateOf(false) }
    // The side card follows the help while the field is focused, as a hint that depends on the text changes.
    if (focused && panel != null) SideEffect { panel.help = help }
    // Read during composition so the drawBehind lambda captures a plain colour.
    val ring = stageAccent.focus
    // Order matters: the background and ring are applied before the padding, so they cover the
    // whole row, padding included, and the ring sits 2mpx outside it with a 3mpx stroke.
    Row(
        modifier
            .heightIn(min = 84.mpx)
            .background(StageColors.ControlFill, RoundedCornerShape(StageRadii.Row))
            .then(if (focused) Modifier.drawBehind { drawOuterRing(ring, 3.mpx.toPx(), StageRadii.Row.toPx(), 2.mpx.toPx()) } else Modifier)
            .padding(horizontal = 24.mpx, vertical = 12.mpx),
        horizontalArrangement = Arrangement.spacedBy(20.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent is used while focused and Muted otherwise, matching the ring.
        OwnTVIcon(icon, if (focused) stageAccent.accent else StageColors.Muted, Modifier.size(28.mpx))
        // Weight 1f gives the label and field all the width left after the icon.
        Column(Modifier.weight(1f)) {
            Text(label, color = StageColors.Muted, style = stageText(15, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Stacks the placeholder and the field at the same origin; the placeholder is drawn
            // first, so the field sits on top of it.
            Box {
                // Shown only while the value is empty and a placeholder exists, so it disappears
                // with the first typed character.
                if (value.isEmpty() && placeholder != null) {
                    Text(placeholder, color = StageColors.Dim, style = stageText(21, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The IME action is Done only when onSubmit is given; otherwise Default, and the
                // onDone callback does nothing.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().onFocusChanged {
                        // Losing focus clears the flag but leaves panel.help as it was.
                        focused = it.isFocused
                        // Pushes help on the focus change itself; the SideEffect above only runs
                        // on later recompositions while focused.
                        if (it.isFocused && panel != null) panel.help = help
                    },
                    singleLine = singleLine,
                    visualTransformation = if (keyboardType == KeyboardType.Password || keyboardType == KeyboardType.NumberPassword) {
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    textStyle = stageText(21, 600).copy(color = StageColors.Text),
                    cursorBrush = SolidColor(stageAccent.accent),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default),
                    keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
                )
            }
            // An optional dim line under the field, kept to one ellipsized line.
            secondary?.let { Text(it, color = StageColors.Dim, style = stageText(15, 500), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
