/*
 * Renders a league standings table as two composables stacked together: a caption row and one line
 * per team. Both rows share one horizontal layout, with the same 12 horizontal padding: a fixed
 * rank column, a team column that takes the leftover width, and six fixed-width figure columns
 * aligned to the end. This keeps each caption over its figures. The caption order in the header
 * must match the value order in each line, since neither checks the other.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.sports.model.StandingsRow
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Width of each of the six figure columns. The header and every line use it, so changing it moves
 * both together.
 */
private val NumberColumn = 51.mpx

/**
 * Column header of a standings table.
 *
 * A flat caption row with no background and no border.
 */
@Composable
fun StandingsHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.mpx, vertical = 6.mpx),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same 42 width as the rank text in StandingsLine; the two must stay equal or the
        // rank column drifts away from its caption.
        Text(
            text = "#",
            color = StageColors.Dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = stageText(size = 16.5f, weight = 700),
            modifier = Modifier.width(42.mpx),
        )
        // Takes all width left after the fixed columns, as the team block in StandingsLine does,
        // so both start and end at the same x.
        Text(
            text = stringResource(R.string.sports_table_team),
            color = StageColors.Dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = stageText(size = 16.5f, weight = 700),
            modifier = Modifier.weight(1f),
        )
        // Captions run in the same order as the figures in StandingsLine: played, won, drawn,
        // lost, difference, points. End alignment keeps each caption flush with its right-aligned
        // numbers.
        listOf(
            R.string.sports_table_played,
            R.string.sports_table_won,
            R.string.sports_table_drawn,
            R.string.sports_table_lost,
            R.string.sports_table_difference,
            R.string.sports_table_points,
        ).forEach { res ->
            Text(
                text = stringResource(res),
                color = StageColors.Dim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                style = stageText(size = 16.5f, weight = 700),
                modifier = Modifier.width(NumberColumn),
            )
        }
    }
}

/**
 * One standings line: position, crest, name, then six figures.
 *
 * [highlight] tints the row with the stage accent and raises the weight of
 * the team name. The points figure is always set heavier than the others.
 */
@Composable
fun StandingsLine(
    row: StandingsRow,
    highlight: Boolean,
) {
    // Background is applied before padding, so the highlight tint spans the padded area as well as
    // the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (highlight) {
                    // Accent colour at 14% opacity, giving a faint wash behind the text rather
                    // than a solid block.
                    Modifier.background(
                        stageAccent.accent.copy(alpha = 0.14f),
                        RoundedCornerShape(10.mpx),
                    )
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 12.mpx, vertical = 7.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Position against its own column: "19" and "2" must line up.
        Text(
            text = row.rank.toString(),
            color = StageColors.Muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = stageText(size = 19, weight = 700),
            modifier = Modifier.width(42.mpx),
        )
        // Crest and name share the flexible column, 10 apart. A long name ellipsizes on one line
        // instead of pushing the figure columns to the right.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Crest(team = row.team, size = 30)
            Text(
                text = row.team.shortName,
                color = StageColors.Text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = stageText(
                    size = 19,
                    weight = if (highlight) 800 else 600,
                ),
            )
        }
        // Index 5 is points, so the position in this list is what picks the heavier style;
        // reordering the list moves the emphasis. The difference value is used as given because it
        // is already text, while the other figures are converted.
        listOf(
            row.played.toString(),
            row.won.toString(),
            row.drawn.toString(),
            row.lost.toString(),
            row.difference,
            row.points.toString(),
        ).forEachIndexed { index, value ->
            val isPoints = index == 5
            // End-aligned in a fixed width so digits line up across rows; for example, 9 and 38 in
            // the points column share a right edge.
            Text(
                text = value,
                color = if (isPoints) StageColors.Text else StageColors.Body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                style = stageText(
                    size = 19,
                    weight = if (isPoints) 800 else 500,
                ),
                modifier = Modifier.width(NumberColumn),
            )
        }
    }
}
