/*
 * Builds one composable lambda that previews the stage accent as a centered row holding a play
 * button, a progress bar and a live tag. The button reads `stageAccent` each time the lambda is
 * composed.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.stage.drawOuterRing
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

internal object ComposableSingletonsAccentPopupKt {
  // Sample row showing the current accent: a play button, a progress bar and a live tag.
  internal val `lambda$-740579105`: @Composable () -> Unit = {
    Row(
      horizontalArrangement = Arrangement.spacedBy(14.mpx),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Read once so the ring, the background, the icon and the label all use the same accent
      // values.
      val accent = stageAccent
      // `drawBehind` comes before `background`, so the outer ring is drawn beneath the fill. Its
      // 22 corner radius matches the `RoundedCornerShape`, keeping the ring's outline aligned with
      // the pill.
      Row(
        modifier = Modifier
          .height(54.mpx)
          .drawBehind { drawOuterRing(accent.focus, 3.mpx.toPx(), 22.mpx.toPx()) }
          .background(accent.accent, RoundedCornerShape(22.mpx))
          .padding(horizontal = 26.mpx),
        horizontalArrangement = Arrangement.spacedBy(10.mpx),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        OwnTVIcon(OwnTVIcon.PLAY, accent.onAccent, Modifier.size(19.mpx), true)
        Text(
          text = stringResource(R.string.home_trending_play),
          color = accent.onAccent,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = stageText(19, 700),
        )
      }
      // The value is fixed at 0.6, so the bar always shows 60 percent filled across its 190 width.
      StageProgress(0.6f, Modifier.width(190.mpx))
      StageTag(stringResource(R.string.player_live), accent = accent.accent)
    }
  }
}
