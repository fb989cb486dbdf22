/*
 * Keeps five stored RowScope icon lambdas, each drawing an OwnTVIcon in StageColors.Text at a
 * 21.mpx square size. None of them reads its Boolean argument, so each draws the same way whatever
 * value a caller passes.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

object ComposableSingletonsNavigationSettingsPopup {
    val expandIcon: @Composable RowScope.(Boolean) -> Unit =
        { OwnTVIcon(OwnTVIcon.EXPAND, StageColors.Text, Modifier.size(21.mpx)) }
    val sortIcon: @Composable RowScope.(Boolean) -> Unit =
        { OwnTVIcon(OwnTVIcon.SORT, StageColors.Text, Modifier.size(21.mpx)) }
    /**
     * Draws exactly what expandIcon draws, but it is a separate lambda object, so an identity
     * comparison between the two finds them distinct.
     */
    val expandIconLate: @Composable RowScope.(Boolean) -> Unit =
        { OwnTVIcon(OwnTVIcon.EXPAND, StageColors.Text, Modifier.size(21.mpx)) }
    val gridIcon: @Composable RowScope.(Boolean) -> Unit =
        { OwnTVIcon(OwnTVIcon.GRID, StageColors.Text, Modifier.size(21.mpx)) }
    val clockIcon: @Composable RowScope.(Boolean) -> Unit =
        { OwnTVIcon(OwnTVIcon.CLOCK, StageColors.Text, Modifier.size(21.mpx)) }
}
