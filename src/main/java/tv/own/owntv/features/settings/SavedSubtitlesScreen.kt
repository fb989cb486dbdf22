/*
 * Lists the saved subtitles from the saved flow of DeleteSubtitlesViewModel. Each subtitle gets a
 * row whose OK calls delete for it. A final row opens a confirm dialog and calls deleteAll only on
 * confirm. One plural count string is used three times: as the page subtitle, the last row's line
 * and the dialog's message.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * The subtitle settings' page of the active profile's saved subtitles: a row each (its release or
 * file name, its language and whether a movie or an episode has it), OK deletes it; the last row
 * asks, then deletes them all.
 */
@Composable
internal fun SavedSubtitlesScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: DeleteSubtitlesViewModel = koinViewModel()
    val saved by vm.saved.collectAsStateWithLifecycle()
    var asking by remember { mutableStateOf(false) }
    val rowsFocus = remember { FocusRequester() }
    // Runs again each time the list switches between empty and non-empty, putting focus back on
    // the rows. runCatching absorbs a failed focus request instead of letting it throw.
    LaunchedEffect(saved.isEmpty()) { runCatching { rowsFocus.requestFocus() } }
    val deleteAll = stringResource(R.string.content_delete_subtitles)
    val count = pluralStringResource(R.plurals.settings_subtitles_downloaded_count, saved.size, saved.size)
    StageFullPage(listOf(stringResource(R.string.settings_group_sound_subtitles)), stringResource(R.string.settings_saved_subtitles), count, onBack, modifier, rowsFocus = rowsFocus) {
        saved.forEach { subtitle ->
            val kind = stringResource(if (subtitle.mediaType == "EPISODE") R.string.common_nav_series else R.string.common_nav_movies)
            StageSettingRow(
                OwnTVIcon.TEXT_SIZE, subtitle.releaseLabel ?: subtitle.fileName.orEmpty(),
                listOfNotNull(subtitle.language?.uppercase(), kind).joinToString(dotSeparator()),
                SettingValue.Action(stringResource(R.string.common_delete)), onClick = { vm.delete(subtitle) },
            )
        }
        // Shown only when something is saved. The row only opens the dialog and deletes nothing
        // itself.
        if (saved.isNotEmpty()) StageSettingRow(OwnTVIcon.TRASH, deleteAll, count, onClick = { asking = true })
    }
    // Confirm closes the dialog before deleting everything. Dismiss only closes it.
    if (asking) ConfirmDialog(deleteAll, count, onConfirm = { asking = false; vm.deleteAll() }, onDismiss = { asking = false }, confirmTextRes = R.string.common_delete)
}
