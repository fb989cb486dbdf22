package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * What an item shows in place of its row's static title. [line] is the explanation line to show
 * with it, or null for none.
 */
class SettingWords(val title: String, val line: String?)

/**
 * The words of the row for setting [key]: its replacing title when it has one, else [title], and
 * its explanation line when it has one, else [line].
 */
@Composable
internal fun settingWords(key: String, title: String, line: String?): SettingWords = SettingWords(
    title = SETTING_TITLE[key]?.let { stringResource(it) } ?: title,
    line = SETTING_LINE[key]?.let { stringResource(it) } ?: line,
)
