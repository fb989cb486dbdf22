package tv.own.owntv.features.shell.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.own.owntv.ui.components.ProfileIcon
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

internal object AvatarPickerDialogSingletons {
    /**
     * Kept as one shared lambda instance so every caller passes the same object. The size 56 goes
     * through mpx.
     */
    val lambda_1: @Composable (() -> Unit) = {
        ProfileIcon(
            tint = stageAccent.accent,
            modifier = Modifier.size(56.mpx),
        )
    }
}
