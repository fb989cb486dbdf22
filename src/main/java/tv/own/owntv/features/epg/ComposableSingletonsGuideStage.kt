/*
 * Holds one composable lambda that draws the live TV icon in the dim stage colour at 48 mpx
 * square.
 */
package tv.own.owntv.features.epg

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

object ComposableSingletonsGuideStage {

  internal val lambda_1214390504: @Composable () -> Unit =
      {
          OwnTVIcon(OwnTVIcon.LIVE_TV, StageColors.Dim,
                  Modifier.size(48.mpx))
      }
}
