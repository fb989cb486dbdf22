/*
 * Draws the profile-switch label inside a Box slot, and its colour follows the slot's focus state.
 */
package tv.own.owntv.features.more

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
internal fun BoxScope.ProfileSwitchContent(focused: Boolean) {
    // When focused, the label uses stageAccent.onAccent; otherwise it uses StageColors.Text. It
    // stays on one line with an ellipsis, 16 mpx in from the sides.
    Text(
        stringResource(R.string.more_profile_switch), color = if (focused) stageAccent.onAccent else StageColors.Text, style = stageText(15,700),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 16.mpx)
    )
}
