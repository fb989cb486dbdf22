/*
 * Holds three fixed composable lambdas for rows of the bulk-rename popup, each drawing one popup
 * icon: add, refresh or sparkle.
 */
package tv.own.owntv.features.customize

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

/**
 * Shared composable lambdas drawing the option icons of the bulk-rename popup.
 */
internal object ComposableSingletonsBulkRenameDialogs {
    /**
     * The Boolean parameter is never read, so the same icon appears whatever value the caller
     * passes.
     */
    internal val lambda255894232: @Composable RowScope.(Boolean) -> Unit = {
        StagePopupIcon(OwnTVIcon.ADD)
    }
    internal val lambda844017296: @Composable RowScope.(Boolean) -> Unit = {
        StagePopupIcon(OwnTVIcon.REFRESH)
    }
    internal val lambda1348496497: @Composable RowScope.(Boolean) -> Unit = {
        StagePopupIcon(OwnTVIcon.SPARKLE)
    }
}
