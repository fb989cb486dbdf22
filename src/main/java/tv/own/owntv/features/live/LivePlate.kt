package tv.own.owntv.features.live

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/** A channel's logo on its plate, [width] by [height]; a channel without a logo keeps the bare plate. */
@Composable
fun LivePlate(logoUrl: String?, width: Dp, height: Dp, modifier: Modifier = Modifier) {
    ChannelLogoTile(logoUrl, modifier.size(width, height).clip(RoundedCornerShape(10.mpx)), StageColors.ControlFill)
}
