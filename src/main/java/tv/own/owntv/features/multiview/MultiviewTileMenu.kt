package tv.own.owntv.features.multiview

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption

/** The menu of one multiview tile; [onAdd] is null when the wall is full. */
@Composable
fun MultiviewTileMenu(
    hasChannel: Boolean,
    soundOnly: Boolean,
    onAdd: (() -> Unit)?,
    onZap: () -> Unit,
    onFullscreen: () -> Unit,
    onSound: () -> Unit,
    onSoundOnly: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    StagePopup(onDismiss = onDismiss, title = stringResource(R.string.settings_vp_cat_multiview)) {
        StagePopupOption(stringResource(if (hasChannel) R.string.multiview_change_channel else R.string.multiview_add_channel), onZap)
        if (hasChannel) {
            StagePopupOption(stringResource(R.string.multiview_fullscreen), onFullscreen)
            StagePopupOption(stringResource(R.string.multiview_audio_tile), onSound)
            StagePopupOption(stringResource(R.string.multiview_sound_only), onSoundOnly, chosen = soundOnly)
            StagePopupOption(stringResource(R.string.multiview_remove), onRemove, danger = true)
        }
        onAdd?.let { StagePopupOption(stringResource(R.string.multiview_add_tile), it) }
    }
}
