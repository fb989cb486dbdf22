/*
 * Shows a subtitle search popup driven by a Koin-provided SubtitleSearchViewModel, whose state,
 * applying and quota flows are collected as lifecycle-aware Compose state. The screen starts the
 * view model once, then closes itself each time the applied flow emits. A local editing flag swaps
 * the popup body between a query editor and a view chosen by the current UiState: sign-in message,
 * spinner, empty or error message, or the results list. The edit field, the messages and the
 * results list each request focus on their main control when they appear, so a remote-control user
 * lands on an action. Back leaves editing first and only then dismisses.
 */
package tv.own.owntv.features.subtitles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StagePopupLabel
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The OpenSubtitles search popup: an editable query and the search results in one Stage popup.
 *
 * Once a result has been applied, [SubtitleSearchViewModel.applied] emits and the screen calls
 * `onDismiss`.
 */
@Composable
fun SubtitleSearchScreen(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // koinViewModel resolves the view model through the enclosing ViewModelStoreOwner, so it
    // outlives recompositions of this screen.
    val vm: SubtitleSearchViewModel = koinViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val applying by vm.applying.collectAsStateWithLifecycle()
    val quota by vm.quotaNote.collectAsStateWithLifecycle()
    // The Unit key runs start once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.start() }
    // The collector stays active while the screen is composed, and every emission calls onDismiss,
    // not just the first.
    LaunchedEffect(Unit) { vm.applied.collect { onDismiss() } }

    // Editing mode lives only in this composition, not in the view model, so it resets to false
    // whenever the screen is recreated.
    var editing by remember { mutableStateOf(false) }
    // BackHandler and the popup's own dismiss share this lambda. Either path closes the editor
    // before it closes the popup.
    val onBack: () -> Unit = { if (editing) editing = false else onDismiss() }
    BackHandler(onBack = onBack)

    // A null quota shows no note. Otherwise remaining picks the plural form and is also the first
    // format argument, so remaining = 1 selects the singular text. The reset value is passed only
    // when it is non-null.
    val quotaText = quota?.let { q ->
        if (q.reset != null) {
            pluralStringResource(
                R.plurals.player_subtitles_remaining_reset,
                q.remaining,
                q.remaining,
                q.reset,
            )
        } else {
            pluralStringResource(R.plurals.player_subtitles_remaining_count, q.remaining, q.remaining)
        }
    }

    StagePopup(
        onDismiss = onBack,
        title = stringResource(R.string.player_subtitles_search_title),
        body = null,
        width = 1000.mpx,
    ) {
        // StagePopup has no trailing slot, so the quota note leads the content.
        quotaText?.let { Text(it, color = StageColors.Dim, style = stageText(15, 500)) }
        // While editing, the state view and the attribution below it are not composed, so only the
        // edit field is on screen.
        if (editing) {
            // The field starts from vm.initialQuery. onSubmit clears editing before it calls
            // editSearch, so the state view returns as the new search runs.
            EditSearchField(
                initial = vm.initialQuery,
                onSubmit = { q ->
                    editing = false
                    vm.editSearch(q)
                },
                onCancel = { editing = false },
            )
        } else {
            // Binding the state to s lets each branch read the fields of its own subtype.
            when (val s = state) {
                is SubtitleSearchViewModel.UiState.SignedOut -> {
                    // Signed out offers a single close action. sessionExpired only chooses which
                    // message is shown.
                    Message(
                        text = if (s.sessionExpired) {
                            stringResource(R.string.player_subtitles_session_expired)
                        } else {
                            stringResource(R.string.player_subtitles_account_needed)
                        },
                        primary = stringResource(R.string.settings_close),
                        onPrimary = onDismiss,
                    )
                }
                // Loading has no focusable control, so focus stays wherever it was until a later
                // state mounts one.
                SubtitleSearchViewModel.UiState.Loading -> Centered {
                    OwnTVSpinner(48)
                }
                is SubtitleSearchViewModel.UiState.Empty -> Message(
                    text = if (s.showingAllLanguages) {
                        // In the Empty branch, takeUnless drops the show-all-languages button once
                        // all languages are already shown. Edit search stays primary and close
                        // stays tertiary.
                        stringResource(R.string.player_subtitles_no_matches_all_languages)
                    } else {
                        stringResource(R.string.player_subtitles_no_matches_chosen_language)
                    },
                    primary = stringResource(R.string.player_subtitles_edit_search),
                    onPrimary = { editing = true },
                    secondary = stringResource(R.string.player_subtitles_show_all_languages)
                        .takeUnless { s.showingAllLanguages },
                    onSecondary = vm::showAllLanguages,
                    tertiary = stringResource(R.string.settings_close),
                    onTertiary = onDismiss,
                )
                is SubtitleSearchViewModel.UiState.Error -> Message(
                    text = if (s.kind == SubtitleSearchViewModel.UiState.ErrorKind.LIMIT_REACHED) {
                        // Only LIMIT_REACHED gets its own text. Every other error kind shows the
                        // network message, and all of them offer retry.
                        stringResource(R.string.player_subtitles_limit_reached)
                    } else {
                        stringResource(R.string.player_subtitles_network_error)
                    },
                    primary = stringResource(R.string.player_subtitles_try_again),
                    onPrimary = vm::retry,
                    tertiary = stringResource(R.string.settings_close),
                    onTertiary = onDismiss,
                )
                is SubtitleSearchViewModel.UiState.Results -> ResultsList(
                    results = s.results,
                    applyingFileId = applying,
                    onSelect = vm::selectResult,
                    onEdit = { editing = true },
                    onShowAll = if (s.showingAllLanguages) null else vm::showAllLanguages,
                    onClose = onDismiss,
                )
            }
            // The attribution follows every state view, whether messages, spinner or results.
            Spacer(Modifier.height(22.mpx))
            OpenSubtitlesAttribution()
        }
    }
}

/**
 * Alignment.End packs the buttons against the right edge, 14 mpx apart, so the last button written
 * is the rightmost.
 */
@Composable
private fun ButtonRow(content: @Composable RowScope.() -> Unit) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .padding(top = 24.mpx),
    horizontalArrangement = Arrangement.spacedBy(14.mpx, Alignment.End),
    content = content,
)

@Composable
private fun EditSearchField(initial: String, onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    // The query is copied from initial once. Later changes to initial do not reset text the user
    // has already typed.
    var query by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // runCatching keeps a focus request that fails, such as one made before the requester is
    // attached, from crashing composition.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column {
        StagePopupLabel(stringResource(R.string.player_subtitles_edit_search).uppercase())
        StageFieldRow(
            icon = OwnTVIcon.SEARCH,
            label = stringResource(R.string.player_subtitles_title_label),
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
        )
        ButtonRow {
            StagePopupButton(label = stringResource(R.string.common_cancel), onClick = onCancel, primary = false)
            // Submitting trims surrounding whitespace, so "  Alien " is sent as "Alien". An empty
            // or blank query is still submitted.
            StagePopupButton(
                label = stringResource(R.string.player_subtitles_search),
                onClick = { onSubmit(query.trim()) },
            )
        }
    }
}

/**
 * Lays out a message with up to three actions. Secondary and tertiary appear only when their label
 * is non-null, and primary always appears and gets focus.
 */
@Composable
private fun Message(
    text: String,
    primary: String,
    onPrimary: () -> Unit,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
    tertiary: String? = null,
    onTertiary: (() -> Unit)? = null,
) {
    // Focus the primary action when the message mounts.
    val primaryFocus = remember { FocusRequester() }
    // This runs once per mount, so focus returns to the primary button when a different state's
    // message replaces this one.
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestFocus() } }
    Column {
        Text(text, color = StageColors.Muted, style = stageText(18, 400))
        // Written order puts secondary and tertiary to the left and primary at the far right. A
        // label given without a callback shows a button whose click does nothing.
        ButtonRow {
            if (secondary != null) {
                StagePopupButton(label = secondary, onClick = { onSecondary?.invoke() }, primary = false)
            }
            if (tertiary != null) {
                StagePopupButton(label = tertiary, onClick = { onTertiary?.invoke() }, primary = false)
            }
            StagePopupButton(
                label = primary,
                onClick = onPrimary,
                modifier = Modifier.focusRequester(primaryFocus),
            )
        }
    }
}

/**
 * Used for the loading spinner to centre it with 24 mpx of vertical padding.
 */
@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 24.mpx),
    horizontalAlignment = Alignment.CenterHorizontally,
    content = content,
)

/** The OpenSubtitles logo followed by the API notice text. */
@Composable
private fun OpenSubtitlesAttribution() {
    // The logo's content description reuses the settings label for screen readers.
    Image(
        painter = painterResource(R.drawable.ic_opensubtitles_logo),
        contentDescription = stringResource(R.string.settings_open_subtitles),
        modifier = Modifier.height(28.mpx),
    )
    Spacer(Modifier.height(8.mpx))
    Text(
        text = stringResource(R.string.player_subtitles_api_notice),
        color = StageColors.Dim,
        style = stageText(15, 500),
    )
}

/**
 * Shows results in a scrollable list capped at 430 mpx, with edit, optional all-languages and
 * close buttons below.
 */
@Composable
private fun ResultsList(
    results: List<SubtitleSearchViewModel.Result>,
    applyingFileId: Long?,
    onSelect: (SubtitleSearchViewModel.Result) -> Unit,
    onEdit: () -> Unit,
    onShowAll: (() -> Unit)?,
    onClose: () -> Unit,
) {
    val firstRowFocus = remember { FocusRequester() }
    // With an empty result list, no row attaches this requester, and runCatching absorbs the
    // failed request.
    LaunchedEffect(Unit) { runCatching { firstRowFocus.requestFocus() } }
    Column {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 430.mpx),
            verticalArrangement = Arrangement.spacedBy(4.mpx),
        ) {
            // fileId keys must be unique within results, as LazyColumn requires distinct keys.
            // applying is true only for the row being applied. isApplying is true for every row
            // while any apply is in progress.
            items(results, key = { it.fileId }) { result ->
                ResultItem(
                    result = result,
                    applying = applyingFileId == result.fileId,
                    isApplying = applyingFileId != null,
                    firstRowFocus = if (result == results.first()) firstRowFocus else null,
                    onApply = { onSelect(result) },
                )
            }
        }
        ButtonRow {
            StagePopupButton(
                label = stringResource(R.string.player_subtitles_edit_search),
                onClick = onEdit,
                primary = false,
            )
            // onShowAll is null once all languages are shown, which hides this button.
            if (onShowAll != null) {
                StagePopupButton(
                    label = stringResource(R.string.player_subtitles_all_languages),
                    onClick = onShowAll,
                    primary = false,
                )
            }
            // Close sits rightmost, and none of these buttons is styled as primary.
            StagePopupButton(label = stringResource(R.string.settings_close), onClick = onClose, primary = false)
        }
    }
}
