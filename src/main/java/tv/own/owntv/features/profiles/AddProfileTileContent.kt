/*
 * Supplies the add-profile tile body as a composable lambda with a BoxScope receiver and a Boolean
 * argument, so a caller can run it inside its own Box.
 */
package tv.own.owntv.features.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors

// Content of the "add profile" tile: an ADD icon inside a faint round badge.
internal val addProfileTileContent: @Composable BoxScope.(Boolean) -> Unit = {
    Box(
        modifier = Modifier
            .size(104.dp)
            .clip(CircleShape)
            .background(StageColors.Ink.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center
    ) {
        // The 40 dp icon is centered in the 104 dp circle, leaving 32 dp on each side.
        OwnTVIcon(OwnTVIcon.ADD, StageColors.Muted, Modifier.size(40.dp))
    }
}
