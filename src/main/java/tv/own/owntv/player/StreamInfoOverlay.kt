/*
 * Renders a rounded, shaded panel listing stream details as label and value pairs. A launched
 * effect collects the shared heartbeat and replaces the whole row list on each beat with a fresh
 * query to the engine. Each row's label comes from a string resource, and its value is formatted
 * using the current resources.
 */
package tv.own.owntv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.hudInk
import tv.own.owntv.ui.theme.hudShade
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Overlay showing technical stream details. It polls
 * [PlaybackEngine.streamInfo] on the playback heartbeat.
 */
@Composable
fun StreamInfoOverlay(
    player: PlaybackEngine,
    modifier: Modifier = Modifier,
) {
    // Latest rows reported by the engine; nothing is drawn until there are some.
    var rows by remember { mutableStateOf<List<StreamInfoRow>>(emptyList()) }
    // Keyed on the engine, so passing a different one cancels the old collection. The remembered
    // rows are not keyed, so the previous engine's rows stay visible until the next beat.
    LaunchedEffect(player) {
        PlayerHeartbeat.beat.collect { rows = player.streamInfo() }
    }
    // If a beat returns an empty list, the panel, including its background, disappears on the next
    // recomposition.
    if (rows.isEmpty()) return

    // Read once at composition and passed into each row's value formatting inside the loop below.
    val resources = LocalResources.current
    // Clipping comes before the background so the shade follows the rounded corners. Padding comes
    // after it, so the inset stays inside the shaded area.
    Column(
        modifier = modifier
            .widthIn(min = 300.dp, max = 460.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(hudShade(0.78f))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = stringResource(R.string.player_stream_info),
            style = stageText(22, 700),
            color = stageAccent.accent,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(2.dp))
        // Rows appear in the order the engine returned them.
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // With the panel at its 460 dp maximum, the padding leaves 428 dp of content
                // width. The weights split this into about 163 dp for the label and 265 dp for the
                // value.
                Text(
                    text = stringResource(row.label.titleRes),
                    style = stageText(22, 400),
                    color = StageColors.Muted,
                    modifier = Modifier.weight(0.38f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both cells wrap to at most two lines and then end with an ellipsis.
                Text(
                    text = row.value.displayText(resources),
                    style = stageText(22, 400),
                    color = hudInk,
                    modifier = Modifier.weight(0.62f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
