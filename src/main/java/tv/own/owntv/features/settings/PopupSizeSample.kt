package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** A small popup drawn at [percent] of the normal popup size, so the size setting can be judged. */
@Composable
internal fun PopupSizeSample(percent: Int) {
    val scale = percent / 100f
    Box(Modifier.padding(top = 8.mpx).width(360.mpx * scale).stageGlass(20.mpx * scale).padding(18.mpx * scale)) {
        Text(stringResource(R.string.settings_font_preview), color = StageColors.Text, style = stageText((20 * scale).toInt(), 600))
    }
}
