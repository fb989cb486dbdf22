package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Reading value here, when called during composition, makes the caller recompose whenever the
 * triple changes.
 */
private fun epgRowCount(count: State<Triple<Int, Int, Int>>): Triple<Int, Int, Int> = count.value

/**
 * Long statuses are cut to one line, at most 360 mpx wide, ending in an ellipsis.
 */
@Composable
private fun epgRowStatus(status: String) =
    Text(
        status,
        modifier = Modifier.widthIn(max = 360.mpx),
        color = StageColors.Danger,
        style = stageText(18, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )

@Composable
private fun epgRowDetail(failed: Boolean, status: String, actions: List<StageAction>, back: FocusRequester, actionsFocus: FocusRequester) {
    Text(status, color = if (failed) StageColors.Danger else StageColors.Muted, style = stageText(17, 500))
    // actionsFocus is attached only when actions is non-empty.
    if (actions.isNotEmpty()) StageActionColumn(actions, back, actionsFocus)
}
