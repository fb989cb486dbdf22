/*
 * Small building blocks for settings pages: a confirm dialog over StageConfirm, a column of action
 * buttons for a side card, headings, a note block, the range-selection help and a shell for pages
 * that are one big picker. StageActionColumn relies on focus requesters. The caller's `focus` is
 * attached to the first button, and when `back` is given, both the buttons' left focus property
 * and a preview key handler send focus back to it.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Asks before a settings change that cannot be undone; the confirm button reads [confirmTextRes]. */
@Composable
internal fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmTextRes: Int = R.string.common_ok,
    modifier: Modifier = Modifier,
) {
    // The confirm label is resolved from a resource id here, so callers pass only an id and get
    // the common OK text by default.
    StageConfirm(title, message, stringResource(confirmTextRes), onConfirm, onDismiss, focusCancel = true, modifier = modifier)
}

/**
 * The actions a row offers, stacked as buttons in its side card. [focus] lands on the first
 * action; ◀ or Back hand focus back to [back] (the row) when given.
 */
@Composable
internal fun StageActionColumn(actions: List<StageAction>, back: FocusRequester?, focus: FocusRequester) {
    // The accent is read once and shared by every button's colours.
    val accent = stageAccent
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.mpx)
            .focusGroup()
            .onPreviewKeyEvent { e ->
                if (back == null || e.type != KeyEventType.KeyDown || (e.key != Key.DirectionLeft && e.key != Key.Back)) return@onPreviewKeyEvent false
                // requestFocus throws when the requester is not attached to anything. runCatching
                // turns that into false, so the key is then left unconsumed instead of crashing.
                runCatching { back.requestFocus() }.isSuccess
            },
        verticalArrangement = Arrangement.spacedBy(8.mpx),
    ) {
        // Only the button at index 0 carries `focus`. With an empty list that requester is
        // attached to no button.
        actions.forEachIndexed { i, action ->
            StageSurface(
                onClick = action.onClick,
                radius = StageRadii.Tool,
                modifier = Modifier
                    .fillMaxWidth()
                    .let { if (i == 0) it.focusRequester(focus) else it }
                    .let { if (back != null) it.focusProperties { left = back } else it },
                onLongClick = action.onLongClick,
                contentAlignment = Alignment.CenterStart,
            ) { focused ->
                val ink = when {
                    // Danger actions invert their colours: when focused they show white ink on the
                    // danger fill, and when not focused danger ink on the plain control fill.
                    // Other actions show onAccent over the accent when focused.
                    focused -> if (action.danger) Color.White else accent.onAccent
                    action.danger -> StageColors.Danger
                    else -> StageColors.Text
                }
                // The fill is strong only under focus; every unfocused button shares the same
                // control fill.
                val fill = when {
                    focused -> if (action.danger) StageColors.Danger else accent.accent
                    else -> StageColors.ControlFill
                }
                // The background sits on the row before its padding, so the fill covers the whole
                // button, padding included.
                Row(
                    Modifier.fillMaxWidth().background(fill).padding(horizontal = 16.mpx, vertical = 12.mpx),
                    horizontalArrangement = Arrangement.spacedBy(12.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OwnTVIcon(action.icon, ink, Modifier.size(20.mpx))
                    Text(action.label, color = ink, style = stageText(18, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** A small uppercase heading inside a side card. */
@Composable
fun SettingPanelHeading(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the top padding is added after it, so every heading
    // keeps its 8 mpx gap above.
    Text(text.uppercase(), modifier.padding(top = 8.mpx), color = StageColors.Dim, style = stageText(15, 800, 0.12.em), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A note in place of rows (an empty list, an about text): the [text] and an optional [detail] under it. */
@Composable
internal fun StageSettingsNote(text: String, detail: String?) {
    // The faint ink wash sets the note apart from focusable rows, although the note itself takes
    // no focus.
    Column(
        Modifier.fillMaxWidth().background(StageColors.Ink.copy(alpha = 0.04f), RoundedCornerShape(StageRadii.Row)).padding(24.mpx),
        verticalArrangement = Arrangement.spacedBy(8.mpx),
    ) {
        Text(text, color = StageColors.Body, style = stageText(19, 600))
        detail?.let { Text(it, color = StageColors.Muted, style = stageText(17, 400)) }
    }
}

/** The side card's explanation of range selection on the customise pages. */
@Composable
internal fun SpanHelpBlock() {
    // The heading reuses the range-move-start string as its title, with the span help text under
    // it.
    Column(verticalArrangement = Arrangement.spacedBy(6.mpx)) {
        SettingPanelHeading(stringResource(R.string.settings_customize_range_move_start))
        Text(stringResource(R.string.settings_customize_span_help), color = StageColors.Muted, style = stageText(17, 400))
    }
}

/**
 * A page that is one big picker under its [title] (no side card): [content] gets the modifier
 * that places the picker in the page.
 */
@Composable
internal fun StagePickerPage(title: String, modifier: Modifier = Modifier, content: @Composable (Modifier) -> Unit) {
    // Uses the same outer padding and title style as StageFullPage, so a picker page's title sits
    // where a settings page's title does.
    Column(modifier.fillMaxSize().padding(start = 110.mpx, end = 64.mpx, top = 48.mpx)) {
        Text(title, color = StageColors.Text, style = stageText(46, 800), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The content gets a modifier that fills everything below the title, leaving 28 mpx above
        // and 48 mpx below.
        content(Modifier.padding(top = 28.mpx, bottom = 48.mpx).fillMaxSize())
    }
}
