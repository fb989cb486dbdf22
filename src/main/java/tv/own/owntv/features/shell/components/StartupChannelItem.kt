/*
 * Builds the label for one startup-channel choice: a radio mark, the channel number and the
 * channel name laid out in one row.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.ui.stage.StagePopupRadio
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * isSelected is fixed when the lambda is built, while focus arrives on each call, so the row
 * restyles on focus without being rebuilt.
 */
internal fun startupChannelItem(isSelected: Boolean, channel: ChannelEntity): @Composable BoxScope.(Boolean) -> Unit =
    label@{ focused: Boolean ->
        Row(
            modifier = Modifier.padding(horizontal = 14.mpx),
            horizontalArrangement = Arrangement.spacedBy(12.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio is given both flags, so it can show selection and focus separately.
            StagePopupRadio(isSelected, focused)
            // A null number shows as empty text, and the fixed 54-unit width keeps the names lined
            // up across rows.
            Text(
                text = channel.number?.toString().orEmpty(),
                modifier = Modifier.width(54.mpx),
                color = StageColors.Dim,
                style = stageText(16, 700),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The name uses the full text colour when selected or focused and the muted colour
            // otherwise.
            Text(
                text = channel.name,
                color = if (isSelected || focused) StageColors.Text else StageColors.Muted,
                style = stageText(18, 600),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
