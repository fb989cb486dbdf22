/*
 * Keeps one stored RowScope icon lambda that draws the SHARE StagePopupIcon and ignores its
 * Boolean argument.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

object ComposableSingletonsMetadataSettingsScreen {
    val shareIcon: @Composable RowScope.(Boolean) -> Unit =
        { StagePopupIcon(OwnTVIcon.SHARE) }
}
