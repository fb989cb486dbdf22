/*
 * Draws a translucent rounded card centred in the caller's modifier bounds. The card shows an
 * accent-tinted audio icon and, unless compact, a title and a dimmer body text from string
 * resources. The compact flag drives every size choice: padding, spacing, icon size, and whether
 * any text appears.
 */
package tv.own.owntv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Centered badge marking playback as audio only.
 *
 * @param compact true = small icon-only chip; false = larger card with title and body text.
 */
@Composable
fun AudioOnlyBadge(
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // The Box takes whatever size the caller's modifier gives and centres the card inside it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Clip comes before background so the 6% white fill is rounded, and padding comes after so
        // it sits inside the fill; compact uses 14dp on all sides, full uses 36dp horizontal and
        // 28dp vertical.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .padding(horizontal = if (compact) 14.dp else 36.dp, vertical = if (compact) 14.dp else 28.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is 30dp when compact and 52dp otherwise, tinted with the stage accent
            // colour.
            OwnTVIcon(
                OwnTVIcon.AUDIO,
                stageAccent.accent,
                modifier = Modifier.size(if (compact) 30.dp else 52.dp)
            )
            // Compact mode shows only the icon, which is why its column spacing is 0dp.
            if (!compact) {
                Text(
                    text = stringResource(R.string.player_audio_only_title),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = stageText(40, 600)
                )
                // The body is capped at 90% of the card width and 70% opacity, so it reads as
                // secondary to the title.
                Text(
                    text = stringResource(R.string.player_audio_only_body),
                    modifier = Modifier.fillMaxWidth(0.9f),
                    color = Color.White.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center,
                    style = stageText(25, 400)
                )
            }
        }
    }
}
