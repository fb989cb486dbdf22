/*
 * Holds three shared composable row-slot lambdas that each draw a popup icon (folder, phone or
 * trash), none of them reading the Boolean argument.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.theme.StageColors

public object ComposableSingletonsBackgroundImageChooserDialogKt {
  internal val lambda_682065834: @Composable RowScope.(Boolean) -> Unit = {
    StagePopupIcon(OwnTVIcon.FOLDER)
  }

  internal val lambda_503127233: @Composable RowScope.(Boolean) -> Unit = {
    StagePopupIcon(OwnTVIcon.PHONE)
  }

  /**
   * Only the trash icon is also passed StageColors.Danger.
   */
  internal val lambda_568664933: @Composable RowScope.(Boolean) -> Unit = {
    StagePopupIcon(OwnTVIcon.TRASH,
        StageColors.Danger)
  }
}
