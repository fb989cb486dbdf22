/*
 * Keeps three stored RowScope icon lambdas, each drawing a StagePopupIcon and ignoring its Boolean
 * argument.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

object ComposableSingletonsOpenSubtitlesAccountScreen {
    val shareIcon: @Composable RowScope.(Boolean) -> Unit =
        { StagePopupIcon(OwnTVIcon.SHARE) }
    val personIcon: @Composable RowScope.(Boolean) -> Unit =
        { StagePopupIcon(OwnTVIcon.PERSON) }
    /**
     * Draws the same SHARE icon as shareIcon, but as a separate lambda instance.
     */
    val shareIconSecond: @Composable RowScope.(Boolean) -> Unit =
        { StagePopupIcon(OwnTVIcon.SHARE) }
}
