package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Colours the settings forms use for their hint lines. */
internal class VerticalListRailMetrics(val hintColor: Color)

internal val LocalVerticalListRailMetrics = compositionLocalOf { VerticalListRailMetrics(Color(0xFF8A949C)) }

/** The form's submit button; it takes no focus while not [enabled]. */
@Composable
internal fun StageFormCta(label: String, enabled: Boolean, onClick: () -> Unit, focusRequester: FocusRequester) {
    StageButton(label, onClick, Modifier.padding(top = 16.mpx).focusRequester(focusRequester), primary = true, enabled = enabled)
}

/** A button beside a form field, such as "pick from a playlist", with its help line. */
internal data class DpadTypableTextFieldAction(
    val label: String,
    val onSelect: () -> Unit,
    val actionFocus: FocusRequester,
    val selectDialogTitle: String,
    val helperText: String,
    val backLabel: String,
)

/**
 * A labelled text field of a settings form. Focused, it shows [helperText] in the side card, with
 * the [onSideReplace] key (▶ to submit) when given; ◀ from a [left] field goes to [exitFocus].
 */
@Composable
internal fun StageFormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    helperText: String,
    focusRequester: FocusRequester? = null,
    exitFocus: FocusRequester? = null,
    left: Boolean = false,
    onSideReplace: Pair<String, String>? = null,
    replaceCtaModifier: Modifier? = null,
    trailingAction: DpadTypableTextFieldAction? = null,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
        StageFieldRow(
            icon = OwnTVIcon.PENCIL,
            label = label,
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
                .focusProperties { if (left && exitFocus != null) this.left = exitFocus }
                .then(replaceCtaModifier ?: Modifier),
            help = SettingHelp(title = label, body = helperText, hints = listOfNotNull(onSideReplace)),
        )
        trailingAction?.let { action ->
            StageTool(action.label, action.onSelect, Modifier.focusRequester(action.actionFocus))
        }
    }
}

/**
 * A plain text field that D-pad focus can type into; ▶ hands the text and the cursor to
 * [onFocusExitRight] when one is given.
 */
@Composable
internal fun DpadTypableTextField(
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean,
    focusRequester: FocusRequester,
    leadingIcon: (@Composable () -> Unit)? = null,
    onFocusExitRight: ((text: String, cursor: Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(StageColors.ControlFill, RoundedCornerShape(StageRadii.Row))
            .padding(horizontal = 24.mpx, vertical = 16.mpx),
        horizontalArrangement = Arrangement.spacedBy(16.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.invoke()
        var fieldValue by remember { mutableStateOf(TextFieldValue(value)) }
        val current = fieldValue.copy(text = value)
        BasicTextField(
            value = current,
            onValueChange = { fieldValue = it; if (it.text != value) onValueChange(it.text) },
            singleLine = singleLine,
            textStyle = stageText(21, 600).copy(color = StageColors.Text),
            cursorBrush = SolidColor(stageAccent.accent),
            modifier = Modifier.weight(1f).focusRequester(focusRequester).onPreviewKeyEvent { e ->
                val exit = onFocusExitRight ?: return@onPreviewKeyEvent false
                if (e.type != KeyEventType.KeyDown || e.key != Key.DirectionRight) return@onPreviewKeyEvent false
                val cursor = current.selection.end
                if (cursor < value.length) return@onPreviewKeyEvent false
                exit(value, cursor)
                true
            },
        )
    }
}

/** Which labelled fields hold focus, read by [stageFormFieldFocusHintGate]. */
private val focusedFields = mutableStateMapOf<FocusRequester, Boolean>()

/** Records whether the field bound to [requester] is focused. */
internal fun Modifier.stageLabeledFieldFocus(requester: FocusRequester): Modifier = onFocusChanged {
    if (it.hasFocus) focusedFields[requester] = true else focusedFields.remove(requester)
}

/** [hint] while the field bound to this requester is focused, else null. */
internal fun FocusRequester.stageFormFieldFocusHintGate(hint: String): String? =
    hint.takeIf { focusedFields[this] == true }

/** The hint line under a field: its own keys while focused, else what OK and Back do there. */
internal fun fieldHintText(focusedHint: String?, actionLabel: String, helperText: String, okLabel: String, backLabel: String): String =
    focusedHint ?: listOf("$okLabel: $actionLabel", helperText, backLabel).joinToString(dotSeparator())

/** A form row showing [label] and its [value]; OK runs [onClick]. */
@Composable
internal fun DetailKeyValueRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    helperText: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    StageSurface(
        onClick = onClick,
        radius = StageRadii.Row,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.mpx)
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it },
        contentAlignment = Alignment.CenterStart,
    ) { focused ->
        Column(Modifier.padding(horizontal = 24.mpx, vertical = 10.mpx)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), color = StageColors.Text, style = stageText(20, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(value, color = if (focused) stageAccent.accent else StageColors.Muted, style = stageText(18, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (focused) Text(helperText, color = StageColors.Dim, style = stageText(15, 500), maxLines = 2)
        }
    }
}

/** A line of text centred in the space it is given, such as a loading or empty note. */
@Composable
internal fun CenterLabel(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 24.mpx), contentAlignment = Alignment.Center) {
        Text(text, color = StageColors.Muted, style = stageText(18, 500))
    }
}
