package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StagePopupRadio

/**
 * A one-choice popup: each of [options] is a (value, label) pair, the [selected] value is marked
 * and focused first, and picking a row hands its value to [onSelect].
 */
@Composable
internal fun PickerDialog(
    title: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // With no selected row the first row takes focus.
    val focusIndex = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    StagePopup(onDismiss = onDismiss, title = title) {
        options.forEachIndexed { index, (value, label) ->
            StagePopupOption(
                title = label,
                onClick = { onSelect(value) },
                modifier = if (index == focusIndex) Modifier.focusRequester(focus) else Modifier,
                chosen = value == selected,
                leading = { focused -> StagePopupRadio(on = value == selected, focused = focused) },
            )
        }
    }
}
