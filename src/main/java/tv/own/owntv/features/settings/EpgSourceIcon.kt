/*
 * Draws the EPG icon in the shared stage popup icon style for an EPG source row.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

@Composable
internal fun RowScope.EpgSourceIcon(primary: Boolean) {
    StagePopupIcon(OwnTVIcon.EPG)
}
