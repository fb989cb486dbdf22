/*
 * Keeps two stored icon lambdas for RowScope slots, each drawing a StagePopupIcon and ignoring its
 * Boolean argument.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.theme.StageColors

object ComposableSingletonsManageSourcesScreen {
    val refreshPopupIcon: @Composable RowScope.(Boolean) -> Unit =
        { StagePopupIcon(OwnTVIcon.REFRESH) }
    /**
     * Differs from refreshPopupIcon by also passing StageColors.Danger to StagePopupIcon.
     */
    val trashPopupIcon: @Composable RowScope.(Boolean) -> Unit =
        { StagePopupIcon(OwnTVIcon.TRASH, StageColors.Danger) }
}
