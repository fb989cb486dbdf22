package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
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
internal data class SettingHelp(
    val title: String,
    val body: String?,
    val options: List<String> = emptyList(),
    val selected: Int = -1,
    val defaultIndex: Int? = null,
    val hints: List<Pair<String, String>> = emptyList(),
    val preview: (@Composable () -> Unit)? = null,
    /** Replaces [body] in the card when set. */
    val description: String? = null,
    /** Shown under the card's text, such as a limitation. */
    val notes: (@Composable () -> Unit)? = null,
)

/**
 * The remote keys a row answers to, for its help card: OK (switch, open or change after [value]),
 * ◀ ▶ for stepped values, and hold OK to reset when [resettable].
 */
@Composable
internal fun settingHints(value: SettingValue?, resettable: Boolean): List<Pair<String, String>> {
    val action = when (value) {
        is SettingValue.Switch -> R.string.settings_key_switch
        null, is SettingValue.Opens, is SettingValue.Action -> R.string.settings_key_open
        else -> R.string.settings_key_change
    }
    val hints = mutableListOf(stringResource(R.string.common_ok) to stringResource(action))
    if (value is SettingValue.Segmented || value is SettingValue.Stepper) hints += "◀ ▶" to stringResource(R.string.settings_key_change)
    if (resettable) hints += stringResource(R.string.content_key_hold_ok) to stringResource(R.string.common_reset)
    return hints
}

/**
 * The help card of a row: [title], [body] (or the help text of setting [key]), the [options] of a
 * segmented [value] (listed unless [compact] and given none), and its key hints. [editing] makes OK
 * save; without [showOk] or [adjustable] the OK or ◀ ▶ hint is left out.
 */
@Composable
internal fun settingHelp(
    key: String?,
    title: String,
    body: String?,
    value: SettingValue?,
    options: List<String>? = null,
    compact: Boolean = true,
    editing: Boolean = false,
    showOk: Boolean = true,
    adjustable: Boolean = true,
): SettingHelp {
    val segmented = value as? SettingValue.Segmented
    // A switch with a recommended position lists On and Off, the recommended one starred.
    val recommended = (value as? SettingValue.Switch)?.let { switch -> key?.let { SWITCH_RECOMMENDED[it] }?.let { switch.on to it } }
    val shown = options ?: recommended?.let { listOf(stringResource(R.string.common_on), stringResource(R.string.common_off)) }
        ?: segmented?.options?.takeUnless { compact }.orEmpty()
    var hints = settingHints(value, resettable = false)
    if (editing) hints = listOf(stringResource(R.string.common_ok) to stringResource(R.string.settings_key_save)) + hints.drop(1)
    if (!showOk) hints = hints.drop(1)
    if (!adjustable) hints = hints.filter { it.first != "◀ ▶" }
    return SettingHelp(
        title = title,
        body = body ?: key?.let { SETTING_HELP[it] }?.let { stringResource(it) },
        options = shown,
        selected = segmented?.selected ?: recommended?.let { if (it.first) 0 else 1 } ?: -1,
        defaultIndex = recommended?.let { if (it.second) 0 else 1 },
        hints = hints,
    )
}

/** The side card's content for [help]. */
@Composable
internal fun SettingHelpCard(help: SettingHelp, modifier: Modifier = Modifier) {
    val accent = stageAccent.accent
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        Text(help.title, color = StageColors.Text, style = stageText(26, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
        (help.description ?: help.body)?.let { Text(it, color = StageColors.Muted, style = stageText(18, 400)) }
        help.options.forEachIndexed { i, option ->
            val marks = (if (i == help.selected) "● " else "○ ") + option + (if (i == help.defaultIndex) " ★" else "")
            Text(marks, color = if (i == help.selected) accent else StageColors.Body, style = stageText(17, if (i == help.selected) 700 else 500))
        }
        help.preview?.invoke()
        help.notes?.invoke()
        if (help.hints.isNotEmpty()) StageKeyHints(help.hints, Modifier.padding(top = 8.mpx))
    }
}
