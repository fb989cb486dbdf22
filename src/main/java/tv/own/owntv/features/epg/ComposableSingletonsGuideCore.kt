/*
 * Holds two composable lambdas for row scopes that ignore their Boolean argument and draw one
 * popup icon each, one the external icon and one the play icon.
 */
package tv.own.owntv.features.epg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

object ComposableSingletonsGuideCore {

  internal val lambda_1216534003: @Composable RowScope.(Boolean) -> Unit =
      { _: Boolean ->
          StagePopupIcon(OwnTVIcon.EXTERNAL)
      }

  internal val lambda_1479553866: @Composable RowScope.(Boolean) -> Unit =
      { _: Boolean ->
          StagePopupIcon(OwnTVIcon.PLAY)
      }
}
