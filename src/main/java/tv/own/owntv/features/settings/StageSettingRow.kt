/*
 * Builds the common settings row and the value slot on its right. settingStep turns the remote's
 * left and right keys into -1 and +1. StageSettingRow uses it in a preview key handler, so a row
 * given onAdjust steps its value instead of letting focus leave, while OK still goes to onClick.
 * While a row is focused it writes its help into the panel state from LocalSettingsPanel, which
 * the page's side card reads. SettingValueChip draws the slot for each kind of SettingValue and
 * takes the row's focus to pick its colours.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.StageSwitch
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** The direction a remote key steps a setting: left -1, right +1, anything else none. */
internal fun settingStep(key: Key): Int? = when (key) {
    // Only left and right step. Up, down and every other key give null, so focus keeps moving
    // between rows as usual.
    Key.DirectionLeft -> -1
    Key.DirectionRight -> 1
    else -> null
}

/**
 * One settings row: glyph, title and explaining [line], and the [value] chip on the right. OK runs
 * [onClick]; with [onAdjust] the remote's left and right step the value. While focused the row's
 * [help] is what the page's side card shows.
 */
@Composable
internal fun StageSettingRow(
    icon: OwnTVIcon,
    title: String,
    line: String? = null,
    value: SettingValue? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    help: SettingHelp? = null,
    onLongClick: (() -> Unit)? = null,
    onAdjust: ((Int) -> Unit)? = null,
    enabled: Boolean = true,
    moving: Boolean = false,
    actionsOpen: Boolean = false,
    inRange: Boolean = false,
    keepHighlight: Boolean = false,
) {
    // This is null when no page above provides a panel state; the row then still works but never
    // sets help.
    val panel = LocalSettingsPanel.current
    // Focus is mirrored here from onFocusChanged, so the SideEffect below knows when this row owns
    // the side card.
    var focused by remember { mutableStateOf(false) }
    // The side card follows the help while the row is focused, as the value it marks changes.
    if (focused && panel != null) SideEffect { panel.help = help }
    StageSurface(
        onClick = onClick,
        radius = StageRadii.Row,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 84.mpx)
            .alpha(if (enabled) 1f else 0.5f)
            .onFocusChanged {
                focused = it.isFocused
                // Help is also set at the moment focus arrives, so the side card switches at once
                // rather than waiting for the SideEffect on the next composition.
                if (it.isFocused && panel != null) panel.help = help
            }
            .onPreviewKeyEvent { event ->
                val step = settingStep(event.key)
                // Returning false passes the key on. A row without onAdjust, a disabled row, or
                // any key that is not left or right keeps normal focus movement.
                if (step == null || onAdjust == null || !enabled) return@onPreviewKeyEvent false
                // Only KeyDown steps, but the matching KeyUp is still consumed by the true below,
                // so neither half of the press can move focus off an adjustable row.
                if (event.type == KeyEventType.KeyDown) onAdjust(step)
                true
            },
        onLongClick = onLongClick,
        contentAlignment = Alignment.CenterStart,
        // A row being moved or inside a picked range is tinted with the accent; one whose actions
        // are open, or whose help the panel keeps, stays lit while focus is beside it.
        background = when {
            // The accent tint takes priority: a row that is moving and also has its actions open
            // gets the accent tint, not the control fill.
            moving || inRange -> Modifier.background(stageAccent.accent.copy(alpha = 0.18f))
            actionsOpen || keepHighlight -> Modifier.background(StageColors.ControlFill)
            else -> Modifier
        },
    ) { focused ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.mpx, vertical = 14.mpx),
            horizontalArrangement = Arrangement.spacedBy(20.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This `focused` is the surface's content parameter, which shadows the remembered
            // state above. Both follow the same focus.
            OwnTVIcon(icon, if (focused) stageAccent.accent else StageColors.Muted, Modifier.size(28.mpx))
            // The text column takes all the width left over, so the value chip keeps its natural
            // size and a long title is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(title, color = StageColors.Text, style = stageText(22, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                line?.let { Text(it, color = StageColors.Muted, style = stageText(16, 500), maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
            // The chip gets the surface's focus so Opens and Stepper values can change colour with
            // it.
            value?.let { SettingValueChip(it, focused) }
        }
    }
}

/** The value slot of a settings row, drawn after the kind of [value]. */
@Composable
internal fun SettingValueChip(value: SettingValue, focused: Boolean) {
    // Accent and text style are read once and shared by the text-only kinds below.
    val accent = stageAccent.accent
    val style = stageText(18, 700)
    // Each kind draws its own slot. Saved text is full colour only when value.any is true. Opens
    // shows its text followed by " ›", or just "›" when the text is null.
    when (value) {
        is SettingValue.Choice -> Text(value.text, color = accent, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        is SettingValue.Switch -> StageSwitch(value.on)
        is SettingValue.Saved -> Text(value.text, color = if (value.any) StageColors.Text else StageColors.Dim, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        is SettingValue.Opens -> Text((value.text?.let { "$it " } ?: "") + "›", color = if (focused) StageColors.Text else StageColors.Muted, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        is SettingValue.Segmented -> Row(horizontalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Every option becomes a pill, and only the one whose index equals selected is lit.
            // With options ["Off", "On"] and selected 1, "On" is lit. A selected of -1 lights
            // none.
            value.options.forEachIndexed { i, option ->
                val on = i == value.selected
                Text(
                    option,
                    modifier = Modifier
                        .background(if (on) accent.copy(alpha = 0.2f) else StageColors.ControlFill, RoundedCornerShape(StageRadii.Pill))
                        .padding(horizontal = 14.mpx, vertical = 6.mpx),
                    color = if (on) accent else StageColors.Muted,
                    style = stageText(16, if (on) 800 else 600),
                    maxLines = 1,
                )
            }
        }
        is SettingValue.Action -> Text(value.text, color = accent, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        is SettingValue.Stepper -> Text("‹ ${value.text} ›", color = if (focused) StageColors.Text else accent, style = style, maxLines = 1)
        is SettingValue.Custom -> value.content()
    }
}
