package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import tv.own.owntv.R
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * Single form for both adding and editing a source; a null editing means a new one. onSave
 * receives the typed values, and onErase is reached only through the delete confirmation.
 */
@Composable
private fun EpgSourceForm(
    state: EpgSourcesViewModel.State,
    editing: EpgSourceEntity?,
    onSave: (name: String, url: String, userAgent: String?, autoRefresh: EpgRefresh, useLogo: Boolean) -> Unit,
    onErase: (EpgSourceEntity) -> Unit,
    toBack: () -> Unit,
    dialogFocus: MutableState<FocusRequester>,
    submitFocus: FocusRequester,
) {
    // Switches the page heading and the submit label between add and edit wording.
    val isEditing = editing != null

    // Form state — keyed by the entity id so opening a different source (or
    // "new" → "edit") rebinds without losing in-progress edits on recomposition.
    val name = remember(editing?.id) { mutableStateOf(editing?.name.orEmpty()) }
    val url = remember(editing?.id) { mutableStateOf(editing?.url.orEmpty()) }
    val useLogos = remember(editing?.id) { mutableStateOf(editing?.useLogo ?: false) }
    // Maps the stored day count back to a listed interval. A new source counts as 0 days, and a
    // count that matches no entry falls back to OFF rather than keeping a custom value.
    val autoRefresh = remember(editing?.id) {
        mutableStateOf(
            EpgRefresh.values.firstOrNull { it.days == (editing?.autoRefreshDays ?: 0) } ?: EpgRefresh.OFF,
        )
    }
    val ua = remember(editing?.id) { mutableStateOf(editing?.userAgent.orEmpty()) }
    val showPlaylistPicker = remember(editing?.id) { mutableStateOf(false) }
    val showAutoRefreshPicker = remember(editing?.id) { mutableStateOf(false) }
    val showManualDays = remember(editing?.id) { mutableStateOf(false) }

    // Not keyed by id. These are the targets dialogFocus is pointed at before a dialog opens, so
    // focus returns to the row that opened it.
    val fillFocus = remember { FocusRequester() }
    val autoRefreshRowFocus = remember { FocusRequester() }

    val showDeleteDialog = remember(editing?.id) { mutableStateOf(false) }

    // Null while adding, so StageFullPage gets no delete action. Focus is parked on the auto
    // refresh row because no delete row exists to return to.
    val onDelete = editing?.let {
        {
            dialogFocus.value = autoRefreshRowFocus
            showDeleteDialog.value = true
        }
    }

    val errorText = state.error

    val ok = OK
    val back = BACK
    val parent = stringResource(R.string.stage_back)
    val fieldHelp = stringResource(R.string.settings_help_field_keys)
    val submitHint = ok to stringResource(R.string.settings_key_save)
    val submitLabel = stringResource(
        if (isEditing) R.string.settings_sources_form_save
        else R.string.settings_sources_form_submit,
    )
    // DPAD down from any row jumps to the save action.
    val toSubmit = Modifier.focusProperties { down = submitFocus }

    // Save action; only offered once a URL has been entered.
    val submitButton: @Composable () -> Unit = {
        if (url.value.isNotBlank()) {
            // Attaches submitFocus, so the DPAD-down target set by toSubmit exists only while the
            // URL is non-blank. The user agent is passed exactly as typed, so a blank field
            // arrives as an empty string, not null.
            StageActionColumn(
                listOf(
                    StageAction(
                        OwnTVIcon.DOWNLOADS,
                        submitLabel,
                        { onSave(name.value, url.value, ua.value, autoRefresh.value, useLogos.value) },
                    ),
                ),
                null,
                submitFocus,
            )
        }
    }

    // Help-bar keys: the row's own keys with the save hint slotted in before the last one.
    fun keys(vararg k: Pair<String, String>): List<Pair<String, String>> =
        listOfNotNull(*k.dropLast(1).toTypedArray(), submitHint, k.last())

    StageFullPage(
        heading = stringResource(
            if (isEditing) R.string.settings_sources_form_edit_title
            else R.string.settings_sources_form_add_title,
        ),
        howItWorks = stringResource(R.string.settings_sources_how_it_works),
        onBack = toBack,
        onDelete = onDelete,
        openingError = errorText,
        submittingError = errorText,
        commitSpinner = state.busy,
    ) {
        val nameLabel = stringResource(R.string.settings_epg_sources_name)
        StageFieldRow(
            icon = OwnTVIcon.PENCIL,
            label = nameLabel,
            value = name.value,
            onValueChange = { name.value = it },
            help = SettingHelp(
                label = nameLabel,
                text = stringResource(R.string.settings_help_epg_name) + " " + fieldHelp,
                trailingAction = submitButton,
            ),
            modifier = toSubmit,
            placeholder = stringResource(R.string.settings_epg_sources_name_hint),
            parentLabel = parent,
            keyHint = submitHint,
        )
        val urlLabel = stringResource(R.string.settings_epg_sources_url)
        StageFieldRow(
            icon = OwnTVIcon.PENCIL,
            label = urlLabel,
            value = url.value,
            onValueChange = { url.value = it },
            help = SettingHelp(
                label = urlLabel,
                text = fieldHelp,
                trailingAction = submitButton,
            ),
            modifier = toSubmit,
            placeholder = stringResource(R.string.settings_epg_sources_url_hint),
            keyboardType = KeyboardType.Uri,
            parentLabel = parent,
            keyHint = submitHint,
        )
        // Fill name and URL from one of the saved playlists.
        val fillTitle = stringResource(R.string.settings_epg_sources_fill_playlist)
        val fillLine = stringResource(R.string.settings_line_fill_from_playlist)
        // The help keys come out as OK→open, then the save hint, then Back→parent.
        StageSettingRow(
            icon = OwnTVIcon.LIST,
            title = fillTitle,
            line = fillLine,
            value = SettingValue.Opens(null),
            onClick = {
                dialogFocus.value = fillFocus
                showPlaylistPicker.value = true
            },
            modifier = Modifier.focusRequester(fillFocus).then(toSubmit),
            help = SettingHelp(
                label = fillTitle,
                text = fillLine,
                keys = keys(
                    ok to stringResource(R.string.settings_key_open),
                    back to parent,
                ),
                trailingAction = submitButton,
            ),
        )
        val uaLabel = stringResource(R.string.settings_epg_sources_user_agent)
        StageFieldRow(
            icon = OwnTVIcon.PENCIL,
            label = uaLabel,
            value = ua.value,
            onValueChange = { ua.value = it },
            help = SettingHelp(
                label = uaLabel,
                text = fieldHelp,
                trailingAction = submitButton,
            ),
            modifier = toSubmit,
            placeholder = stringResource(R.string.settings_epg_sources_user_agent_hint),
            parentLabel = parent,
            keyHint = submitHint,
        )
        // Auto refresh interval; opens the interval picker below.
        val refreshTitle = stringResource(R.string.settings_epg_sources_auto_refresh_title)
        StageSettingRow(
            icon = OwnTVIcon.REFRESH,
            title = refreshTitle,
            line = stringResource(R.string.settings_line_epg_auto_refresh),
            value = SettingValue.Choice(epgRefreshLabel(autoRefresh.value)),
            onClick = {
                dialogFocus.value = autoRefreshRowFocus
                showAutoRefreshPicker.value = true
            },
            modifier = Modifier.focusRequester(autoRefreshRowFocus).then(toSubmit),
            help = SettingHelp(
                label = refreshTitle,
                text = stringResource(R.string.settings_epg_sources_auto_refresh_description),
                keys = keys(
                    ok to stringResource(R.string.settings_key_change),
                    back to parent,
                ),
                trailingAction = submitButton,
            ),
        )
        val logosTitle = stringResource(R.string.settings_epg_sources_use_logos)
        StageSettingRow(
            icon = OwnTVIcon.LIVE_TV,
            title = logosTitle,
            line = stringResource(R.string.settings_line_epg_logos),
            value = SettingValue.Switch(useLogos.value),
            onClick = { useLogos.value = !useLogos.value },
            modifier = toSubmit,
            help = SettingHelp(
                label = logosTitle,
                text = stringResource(R.string.settings_epg_sources_logos_description),
                keys = keys(
                    ok to stringResource(R.string.settings_key_switch),
                    back to parent,
                ),
                trailingAction = submitButton,
            ),
        )
    }

    // Delete confirm — single-element list.
    if (showDeleteDialog.value && editing != null) {
        // Registered only while the dialog is shown, so Back closes the dialog instead of leaving
        // the form.
        BackHandler { showDeleteDialog.value = false }
        // Picking the single confirm entry goes through onError, which erases the entity;
        // onSuccess only closes the dialog without deleting.
        OwnTVSelectDialog(
            icon = OwnTVIcon.DELETE,
            title = stringResource(R.string.settings_sources_form_delete_title),
            items = listOf(stringResource(R.string.common_platform_confirm)),
            selectedIndex = 0,
            onError = {
                showDeleteDialog.value = false
                onErase(editing)
            },
            onSuccess = { showDeleteDialog.value = false },
            elementCaptions = listOf(null),
            leadingIcon = OwnTVIcon.DELETE,
            keyHint = SettingFocusKey(autoRefreshRowFocus, back),
        )
    }

    // Fill-from-playlist picker. Stalker portals are saved right away; any other
    // playlist only fills in the URL (and the name, when still blank).
    if (showPlaylistPicker.value && state.playlists.isNotEmpty()) {
        // The picker needs at least one playlist; with none, setting the flag shows nothing.
        BackHandler { showPlaylistPicker.value = false }
        PlaylistEpgPicker(
            playlists = state.playlists,
            onPick = { opt ->
                showPlaylistPicker.value = false
                if (EpgRepository.stalkerSourceIdOf(opt.url) != null) {
                    // Stalker portals are saved at once under the playlist's own name, replacing
                    // any typed name, together with the current user agent, interval and logo
                    // choice.
                    onSave(opt.name, opt.url, ua.value, autoRefresh.value, useLogos.value)
                } else {
                    // A name the user already typed is kept; only the URL is always overwritten.
                    if (name.value.isBlank()) {
                        name.value = opt.name
                    }
                    url.value = opt.url
                }
            },
            onError = {
                showPlaylistPicker.value = false
                dialogFocus.value = fillFocus
            },
        )
    }

    // Refresh-interval picker; preselects the current interval, falling back to the first row.
    if (showAutoRefreshPicker.value) {
        BackHandler { showAutoRefreshPicker.value = false }
        // The chosen row arrives through onError as an index into EpgRefresh.values and is
        // applied; onSuccess closes without changing the interval.
        OwnTVSelectDialog(
            icon = OwnTVIcon.REFRESH,
            title = stringResource(R.string.settings_epg_sources_auto_refresh_title),
            items = EpgRefresh.values.map { epgRefreshLabel(it) },
            selectedIndex = EpgRefresh.values.indexOfFirst { it == autoRefresh.value }
                .coerceAtLeast(0),
            onError = { selectedIndex ->
                autoRefresh.value = EpgRefresh.values[selectedIndex]
                showAutoRefreshPicker.value = false
            },
            onSuccess = {
                showAutoRefreshPicker.value = false
            },
            keyHint = SettingFocusKey(autoRefreshRowFocus, back),
        )
    }

    // Custom day count for the auto refresh interval.
    if (showManualDays.value) {
        BackHandler { showManualDays.value = false }
        // A custom count can build an EpgRefresh that may match no entry in EpgRefresh.values; the
        // interval picker then preselects the first row through the coerce to 0.
        StageDaysPicker(
            title = stringResource(R.string.settings_epg_sources_auto_refresh_title),
            days = autoRefresh.value.days,
            label = { days -> pluralStringResource(R.plurals.settings_sources_refresh_days, days, days) },
            onPick = { days ->
                autoRefresh.value = EpgRefresh(days)
                showManualDays.value = false
            },
            onDismiss = { showManualDays.value = false },
        )
    }
}
