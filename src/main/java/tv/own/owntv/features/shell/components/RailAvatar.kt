package tv.own.owntv.features.shell.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.avatarColor
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The active profile's round badge, [size] px across: its own picture at [avatarPath] when set,
 * else the [initial] (in [textSize] px) on the colour of bundled avatar [avatarId], or on the
 * control fill when the profile has no avatar.
 */
@Composable
fun RailAvatar(initial: String, size: Int, textSize: Int, modifier: Modifier = Modifier, avatarId: Int = -1, avatarPath: String = "") {
    if (avatarPath.isNotBlank()) {
        OwnTVAvatar(avatarId, modifier.size(size.mpx), avatarPath)
        return
    }
    val disc = avatarColor(avatarId)
    Box(modifier.size(size.mpx).background(disc ?: StageColors.ControlFill, CircleShape), contentAlignment = Alignment.Center) {
        Text(initial, color = if (disc != null) Color.White else StageColors.Text, style = stageText(textSize, 800), maxLines = 1)
    }
}
