package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** The word joiner between parts of one settings line: "Picture · Live preview". */
internal fun dotSeparator(): String = " · "

/**
 * What the side card of a settings page tells about the focused row: a title and a body, the
 * row's [options] with the [selected] one (and the [defaultIndex] one) marked, the remote [hints]
 * and an optional live [preview].
 */
internal class SettingHelp(
    val title: String,
    val body: String?,
    val options: List<String> = emptyList(),
    val selected: Int = -1,
    val defaultIndex: Int? = null,
    val hints: List<Pair<String, String>> = emptyList(),
    val preview: (@Composable () -> Unit)? = null,
)

/** The side card's content for [help]. */
@Composable
internal fun SettingHelpCard(help: SettingHelp, modifier: Modifier = Modifier) {
    val accent = stageAccent.accent
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        Text(help.title, color = StageColors.Text, style = stageText(26, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
        help.body?.let { Text(it, color = StageColors.Muted, style = stageText(18, 400)) }
        help.options.forEachIndexed { i, option ->
            val marks = (if (i == help.selected) "● " else "○ ") + option + (if (i == help.defaultIndex) " ★" else "")
            Text(marks, color = if (i == help.selected) accent else StageColors.Body, style = stageText(17, if (i == help.selected) 700 else 500))
        }
        help.preview?.invoke()
        if (help.hints.isNotEmpty()) StageKeyHints(help.hints, Modifier.padding(top = 8.mpx))
    }
}
