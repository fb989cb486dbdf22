package tv.own.owntv.features.shell.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

/**
 * A sketch of the movies and series pages in [layout]: GRID shows rows of posters, CINEMATIC a
 * wide backdrop over a single row.
 */
@Composable
internal fun VodLayoutPreviewBars(layout: SettingsRepository.VodLayout) {
    val shape = RoundedCornerShape(6.mpx)
    val poster = Modifier.size(48.mpx, 72.mpx).background(StageColors.ControlFill, shape)
    Column(Modifier.padding(top = 16.mpx), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
        if (layout == SettingsRepository.VodLayout.CINEMATIC) {
            Box(Modifier.fillMaxWidth().height(140.mpx).background(stageAccent.accent.copy(alpha = 0.35f), shape))
        }
        repeat(if (layout == SettingsRepository.VodLayout.GRID) 3 else 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.mpx)) { repeat(6) { Box(poster) } }
        }
    }
}
