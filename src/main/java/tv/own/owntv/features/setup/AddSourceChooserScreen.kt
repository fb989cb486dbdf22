/*
 * Builds a full-page, Settings-style screen whose body holds two navigation rows, each passing its
 * click straight to a caller callback. One FocusRequester is created here, handed to StageFullPage
 * as rowsFocus and requested once from an effect keyed on Unit. Any failure of that request is
 * swallowed by runCatching. Both rows share one key-hint list and show an Opens value with no
 * target text.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * The "Add source" full-page chooser. Two plain navigation rows styled like the Settings panel —
 * "From your phone" → [onRemote], "Type it here" → [onManual]. Focus lands on the phone row;
 * back → [onBack].
 */
@Composable
fun AddSourceChooserScreen(
    onRemote: () -> Unit,
    onManual: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester object is passed to StageFullPage across recompositions and
    // matches the one the effect asks to focus.
    val rowsFocus = remember { FocusRequester() }
    // Focus the first row on open.
    LaunchedEffect(Unit) { runCatching { rowsFocus.requestFocus() } }
    // Read once and used both as the single breadcrumb entry and as the action label of the back
    // hint.
    val playlists = stringResource(R.string.settings_playlists)
    // Key label paired with action label, built once and reused by both rows' help panels.
    val hints =
        listOf(
            stringResource(R.string.common_ok) to stringResource(R.string.settings_key_open),
            stringResource(R.string.common_back) to playlists,
        )
    StageFullPage(
        breadcrumb = listOf(playlists),
        title = stringResource(R.string.setup_add_source),
        subtitle = null,
        onBack = onBack,
        modifier = modifier,
        rowsFocus = rowsFocus,
    ) {
        // Each navigation row carries its Settings info panel help (title + description + key hints).
        val phone = stringResource(R.string.setup_from_phone)
        StageSettingRow(
            icon = OwnTVIcon.PHONE,
            title = phone,
            line = stringResource(R.string.settings_line_add_from_phone),
            value = SettingValue.Opens(null),
            onClick = onRemote,
            help =
                SettingHelp(
                    title = phone,
                    body = stringResource(R.string.settings_help_add_from_phone),
                    hints = hints,
                ),
        )
        // Read once so the row title and its help panel title stay identical, as with the phone
        // row above.
        val here = stringResource(R.string.settings_add_type_here)
        StageSettingRow(
            icon = OwnTVIcon.PENCIL,
            title = here,
            line = stringResource(R.string.settings_line_add_type_here),
            value = SettingValue.Opens(null),
            onClick = onManual,
            help =
                SettingHelp(
                    title = here,
                    body = stringResource(R.string.settings_help_add_type_here),
                    hints = hints,
                ),
        )
    }
}
