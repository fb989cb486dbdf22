package tv.own.owntv.features.shell.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.ProfileIcon
import tv.own.owntv.ui.components.longPressMenuGuard
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Avatar picker popup. Lets the profile editor choose any of the bundled
 * avatars, navigated with the remote.
 *
 * Returns the chosen id via [onSelect]. Pickable avatars are >=0; -1 is
 * offered as an explicit leading tile so a customised profile can revert.
 */
// Custom avatar: the picker can also let the user add their own image
// ([onPickCustom]) or remove the current one ([onClearCustom]). The custom
// image is a local file (customPath).
@Composable
fun AvatarPickerDialog(
    selectedId: Int,
    onSelect: (Int) -> Unit,
    customPath: String = "",
    onPickCustom: (() -> Unit)? = null,
    onClearCustom: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    // D-pad/TV: give the currently-selected tile the initial focus so the
    // grid is reachable with the remote as soon as the popup opens.
    val initialFocus = remember { FocusRequester() }
    // Only the tile whose id equals selectedId gets initialFocus. If selectedId is not -1 or 0..9,
    // no tile holds the requester, and requestFocus would throw; runCatching absorbs that so the
    // popup still opens. This runs once, after the first composition.
    LaunchedEffect(Unit) {
        runCatching { initialFocus.requestFocus() }
    }
    StagePopup(
        onDismiss = onDismiss,
        title = stringResource(R.string.content_avatar_picker_title),
        modifier = Modifier.longPressMenuGuard(),
        width = 760.mpx,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.mpx)) {
            // Leading tile that selects id -1.
            AvatarTile(
                selected = selectedId == -1,
                onClick = { onSelect(-1); onDismiss() },
                focus = if (selectedId == -1) initialFocus else null,
            ) {
                OwnTVAvatar(id = -1, modifier = Modifier.size(90.mpx))
            }
            // A user-chosen avatar tile + add/remove buttons. The user adds
            // their own image here.
            if (onPickCustom != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selected whenever a custom path is set, whatever selectedId is. It never
                    // receives initialFocus. Unlike the other tiles, its click does not call
                    // onDismiss, so the popup stays open while the image is picked.
                    AvatarTile(
                        selected = customPath.isNotBlank(),
                        onClick = onPickCustom,
                    ) {
                        // A blank path shows a muted placeholder icon instead of an avatar.
                        if (customPath.isNotBlank()) OwnTVAvatar(id = selectedId, modifier = Modifier.size(90.mpx), customPath = customPath) else ProfileIcon(StageColors.Muted, Modifier.size(56.mpx))
                    }
                    Text(
                        stringResource(R.string.profiles_avatar_own_picture),
                        style = stageText(19, 600),
                        color = StageColors.Muted,
                        modifier = Modifier.weight(1f),
                    )
                    // Clear is offered only when there is a custom image to remove and a handler
                    // for it.
                    if (customPath.isNotBlank() && onClearCustom != null) {
                        StagePopupButton(stringResource(R.string.common_clear), onClearCustom, primary = false)
                    }
                }
            }
            // Every bundled avatar (0..9), laid out in rows of 5 for a
            // readable TV grid.
            val ids = (0..9).toList()
            // The ten ids split into exactly two rows: 0..4 and 5..9. The ids never overlap the -1
            // tile, so at most one tile in the dialog claims initialFocus.
            ids.chunked(5).forEach { rowIds ->
                Row(horizontalArrangement = Arrangement.spacedBy(16.mpx), verticalAlignment = Alignment.Top) {
                    rowIds.forEach { id ->
                        AvatarTile(
                            selected = id == selectedId,
                            onClick = { onSelect(id); onDismiss() },
                            focus = if (id == selectedId) initialFocus else null,
                        ) {
                            OwnTVAvatar(id = id, modifier = Modifier.size(90.mpx))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed 120 mpx tile with the content centred. Selection is shown only by a 3 mpx accent border,
 * separate from the focus effect. The FocusRequester is attached only when one is passed.
 */
@Composable
private fun AvatarTile(
    selected: Boolean,
    onClick: () -> Unit,
    focus: FocusRequester? = null,
    content: @Composable () -> Unit,
) {
    val accent = stageAccent.accent
    StageSurface(
        onClick = onClick,
        radius = 28.mpx,
        modifier = Modifier
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .size(120.mpx),
        focus = StageFocus.FX,
        background = Modifier
            .background(StageColors.ControlFill, RoundedCornerShape(28.mpx))
            .then(if (selected) Modifier.border(3.mpx, accent, RoundedCornerShape(28.mpx)) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
