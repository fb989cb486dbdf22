/*
 * Renders a category's long-press menu as a full-screen popup over a scrim and, when its reset
 * entry is chosen, swaps it for a restore confirmation popup. One remembered flag, confirmRestore,
 * decides which of the two popups is composed, so only one popup and one BackHandler are active at
 * a time. Each popup attaches a FocusRequester to exactly one row, requests it once shown, and
 * keeps focus inside its menu. Back or Cancel on the confirmation clears the flag and returns to
 * the menu instead of closing everything.
 */
package tv.own.owntv.features.shell.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVPopup
import tv.own.owntv.ui.components.longPressMenuGuard
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageMenu
import tv.own.owntv.ui.stage.StageMenuHeader
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Long-press context menu for a category: optional Move and Hide entries, an optional reset
 * entry ([resetLabel]) and Cancel. Choosing the reset entry swaps the menu for a confirmation
 * prompt that lists [resetLines] and runs [onReset] when confirmed.
 */
@Composable
fun CategoryContextMenu(
    categoryName: String,
    canHide: Boolean,
    canMove: Boolean = true,
    onHide: () -> Unit,
    onMove: () -> Unit,
    onDismiss: () -> Unit,
    resetLabel: String? = null,
    resetLines: List<String>? = null,
    onReset: () -> Unit = {},
) {
    // Attached to whichever of Move, Hide or reset is first visible; when none of them are shown
    // no row carries it, so the request below can fail and runCatching absorbs that.
    val actionFocus = remember { FocusRequester() }
    // While true, the menu is replaced by the restore confirmation prompt.
    var confirmRestore by remember { mutableStateOf(false) }
    if (!confirmRestore) {
        // Keyed on Unit, this runs each time the branch enters composition, including after
        // returning from the confirmation, so the first action is focused again.
        LaunchedEffect(Unit) {
            runCatching { actionFocus.requestFocus() }
        }
        BackHandler { onDismiss() }
        OwnTVPopup(onDismissRequest = onDismiss, stageLayout = true) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(StageColors.Scrim)
                    .longPressMenuGuard(),
                contentAlignment = Alignment.Center
            ) {
                StageMenu(
                    modifier = Modifier
                        .width(520.mpx)
                        .trapAllFocusExit()
                        .focusGroup()
                ) {
                    StageMenuHeader(categoryName, null)
                    // The first visible action takes the initial focus.
                    if (canMove) StageMenuItem(stringResource(R.string.content_move), onMove, Modifier.focusRequester(actionFocus), OwnTVIcon.MOVE)
                    // Hide takes the requester only when Move is absent, e.g. canMove=false and
                    // canHide=true focuses Hide first.
                    if (canHide) StageMenuItem(stringResource(R.string.common_hide), onHide, if (canMove) Modifier else Modifier.focusRequester(actionFocus), OwnTVIcon.EYE_OFF)
                    if (resetLabel != null) {
                        // The reset row takes the requester only when neither Move nor Hide is
                        // shown; choosing it sets the flag, which removes this popup and composes
                        // RestoreConfirmPopup below.
                        StageMenuItem(resetLabel, { confirmRestore = true }, if (canMove || canHide) Modifier else Modifier.focusRequester(actionFocus), OwnTVIcon.REFRESH)
                    }
                    // Cancel never carries actionFocus, so it is focused first only if the user
                    // moves to it.
                    StageMenuItem(stringResource(R.string.common_cancel), onDismiss, icon = OwnTVIcon.CLOSE)
                }
            }
        }
    }
    if (confirmRestore) {
        // The reset row exists only when resetLabel is non-null, but resetLines may still be null
        // here.
        RestoreConfirmPopup(categoryName, resetLabel, resetLines, onRestore = onReset, onDismiss = { confirmRestore = false })
    }
}

/** Restore confirmation prompt shown in place of the context menu.
 *  Lists the items being restored ([lines]) when there are any, else a "nothing to
 *  restore" notice; focus lands on the primary action (Restore…, or Cancel when empty). */
@Composable
private fun RestoreConfirmPopup(
    categoryName: String,
    restoreLabel: String?,
    lines: List<String>?,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
) {
    val primary = remember { FocusRequester() }
    // True only for a non-null empty list; null lines leave this false, so the question text shows
    // with no bullets and only Cancel.
    val empty = lines != null && lines.isEmpty()
    // Move focus off the previously focused row first, then request it on the primary action.
    val focusManager = LocalFocusManager.current
    // Keyed on emptiness, this re-runs when the list switches between null, empty and non-empty,
    // which also moves primary between Restore and Cancel. The first frame wait lets the popup
    // appear before focus is cleared, and the second lets the cleared state settle before the
    // request.
    LaunchedEffect(lines?.isEmpty()) {
        withFrameNanos { }
        focusManager.clearFocus(force = true)
        withFrameNanos { }
        runCatching { primary.requestFocus() }
    }
    BackHandler { onDismiss() }
    OwnTVPopup(onDismissRequest = onDismiss, stageLayout = true) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(StageColors.Scrim)
                .longPressMenuGuard(),
            contentAlignment = Alignment.Center
        ) {
            StageMenu(
                modifier = Modifier
                    .width(520.mpx)
                    .trapAllFocusExit()
                    .focusGroup()
            ) {
                StageMenuHeader(categoryName, null)
                Text(
                    text = stringResource(if (empty) R.string.content_category_restore_nothing else R.string.content_category_restore_question),
                    modifier = Modifier.padding(start = 14.mpx, top = 8.mpx, end = 14.mpx, bottom = 12.mpx),
                    color = StageColors.MenuItemText,
                    style = stageText(18, 600)
                )
                // One bulleted line per item to restore.
                lines?.forEach { line ->
                    Row(
                        modifier = Modifier.padding(start = 22.mpx, end = 14.mpx, bottom = 10.mpx),
                        horizontalArrangement = Arrangement.spacedBy(12.mpx),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A small round dot drawn as the bullet before each line.
                        Box(
                            Modifier.size(6.mpx).clip(CircleShape).background(StageColors.Muted)
                        )
                        Text(
                            text = line,
                            color = StageColors.Muted,
                            style = stageText(17, 500)
                        )
                    }
                }
                Spacer(Modifier.height(18.mpx))
                // Restore is offered only with at least one line; it falls back to the
                // common_reset string when no label was passed.
                if (!lines.isNullOrEmpty()) {
                    StageMenuItem(restoreLabel ?: stringResource(R.string.common_reset), onRestore, Modifier.focusRequester(primary), OwnTVIcon.REFRESH)
                }
                // Cancel carries primary in exactly the cases where Restore is absent, so primary
                // is always attached to one row when requested.
                StageMenuItem(stringResource(R.string.common_cancel), onDismiss, if (lines.isNullOrEmpty()) Modifier.focusRequester(primary) else Modifier, OwnTVIcon.CLOSE)
            }
        }
    }
}
