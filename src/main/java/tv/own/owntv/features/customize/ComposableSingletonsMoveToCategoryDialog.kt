package tv.own.owntv.features.customize

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

/**
 * Shared composable lambda drawing the option icon of the move-to-category popup.
 */
internal object ComposableSingletonsMoveToCategoryDialog {
    /**
     * The Boolean argument is not read, so the icon is the same for either value.
     */
    internal val lambda2116977448: @Composable RowScope.(Boolean) -> Unit = {
        StagePopupIcon(OwnTVIcon.ADD)
    }
}
