/*
 * Shows a popup where the user picks one destination category, optionally chooses to keep a copy
 * in the origin, and confirms. The choice lives in two remembered state values that the list rows
 * and the checkbox row write. The move button reads both only when it is clicked. The "create new
 * category" row only forwards to onNewCategory. Cancel and the popup's own dismiss both go to
 * onDismiss.
 */
package tv.own.owntv.features.customize

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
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
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StagePopupCheck
import tv.own.owntv.ui.stage.StagePopupDivider
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.mpx

/**
 * Popover to reassign an item to another category. A single-select list of
 * destinations with "Create new category…" at the top, plus a
 * "keep a copy in the current category" checkbox.
 */
@Composable
internal fun MoveToCategoryDialog(
    moveTargets: List<MoveTarget>,
    originName: String,
    onNewCategory: () -> Unit,
    onMove: (targetCategoryId: String, keepCopy: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Id of the chosen target, or null until a row is tapped; while null the move button stays
    // disabled and its click does nothing. Tapping another row replaces the id, and tapping the
    // chosen row again leaves it selected, so there is no way back to null.
    var selectedTarget by remember { mutableStateOf<String?>(null) }
    // Passed to onMove as keepCopy; starts unchecked each time the dialog enters composition.
    var keepInOrigin by remember { mutableStateOf(false) }
    val newCatFocus = remember { FocusRequester() }
    // Park initial focus on the first option (Create new category) when the
    // popover opens, so D-pad navigation has a starting focus.
    LaunchedEffect(Unit) { runCatching { newCatFocus.requestFocus() } }
    // Registered disabled; back presses are not intercepted here.
    BackHandler(enabled = false, onBack = onDismiss)

    StagePopup(
        onDismiss = onDismiss,
        title = stringResource(R.string.settings_move_category_title),
        body = stringResource(R.string.settings_move_category_description, originName),
        width = 880.mpx,
        buttons = {
            StagePopupButton(stringResource(R.string.common_cancel), onDismiss, primary = false)
            StagePopupButton(
                label = stringResource(R.string.settings_move_category_action),
                onClick = { selectedTarget?.let { onMove(it, keepInOrigin) } },
                enabled = selectedTarget != null,
            )
        },
    ) {
        // Capping the height at 420 makes long target lists scroll inside the popup, while the
        // divider and keep-copy row stay visible below.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(4.mpx),
            modifier = Modifier.heightIn(max = 420.mpx),
        ) {
            item(key = "new") {
                StagePopupOption(
                    title = stringResource(R.string.settings_move_category_new),
                    onClick = onNewCategory,
                    modifier = Modifier.focusRequester(newCatFocus),
                    leading = { _ -> BasicText("+") },
                )
            }
            // Targets are keyed by id, so ids must be unique within moveTargets, as lazy list keys
            // require.
            items(moveTargets, key = { it.id }) { target ->
                val chosen = selectedTarget == target.id
                StagePopupOption(
                    title = target.name,
                    onClick = { selectedTarget = target.id },
                    chosen = chosen,
                    leading = { focused -> StagePopupCheck(on = chosen, focused = focused) },
                )
            }
        }
        StagePopupDivider()
        // Sits outside the list so it is always shown; each click flips keepInOrigin.
        StagePopupOption(
            title = stringResource(R.string.settings_move_category_keep, originName),
            onClick = { keepInOrigin = !keepInOrigin },
            leading = { focused -> StagePopupCheck(on = keepInOrigin, focused = focused) },
        )
    }
}
