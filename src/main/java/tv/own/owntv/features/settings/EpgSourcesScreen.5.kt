package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.ui.components.DayStepperDialog
import tv.own.owntv.ui.components.rememberDialogFocusRestore

/**
 * Form for adding (initial null) or editing an EPG source. Field state is seeded once by remember
 * without keys, so a new initial after first composition does not reset the fields.
 */
@Composable
internal fun EpgSourceForm(
    initial: EpgSource?,
    initialAutoRefresh: EpgRefresh,
    initialUseLogos: Boolean,
    loadPlaylistOptions: suspend () -> List<EpgSourcesViewModel.PlaylistEpg>,
    onSave: (url: String, name: String, userAgent: String, autoRefresh: EpgRefresh, useLogos: Boolean) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val url = remember { mutableStateOf(initial?.url ?: "") }
    val userAgent = remember { mutableStateOf(initial?.userAgent ?: "") }
    val autoRefresh = remember { mutableStateOf(initialAutoRefresh) }
    val useLogos = remember { mutableStateOf(initialUseLogos) }
    val playlistPicker = remember { mutableStateOf(false) }
    val autoRefreshPicker = remember { mutableStateOf(false) }
    val manualDaysPicker = remember { mutableStateOf(false) }
    val autoFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a focused node. The short delay
    // lets the page lay out first, and runCatching drops the failure if it is still unattached.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { autoFocus.requestFocus() }
    }
    val scroll = rememberScrollState()
    val pickerHost = rememberDialogFocusRestore(playlistPicker.value || autoRefreshPicker.value, scroll)
    val epgFillFocus = remember { FocusRequester() }
    val submitFocus = remember { FocusRequester() }
    val autoRefreshRowFocus = remember { FocusRequester() }
    val title = stringResource(R.string.settings_epg_sources_title)
    val okLabel = stringResource(R.string.common_ok)
    val backLabel = stringResource(R.string.common_back)
    val fieldHint = stringResource(R.string.settings_form_field_help)
    val ctaLabel = stringResource(
        if (initial == null) R.string.settings_epg_sources_add_sync
        else R.string.settings_epg_sources_save_sync,
    )
    // Enabled only while the URL has non-whitespace text. Name may be empty. URL, name and user
    // agent are trimmed before onSave.
    val cta: @Composable () -> Unit = {
        StageFormCta(
            label = ctaLabel,
            enabled = url.value.isNotBlank(),
            onClick = {
                onSave(
                    url.value.trim(),
                    name.value.trim(),
                    userAgent.value.trim(),
                    autoRefresh.value,
                    useLogos.value,
                )
            },
            focusRequester = submitFocus,
        )
    }
    val ctaExitModifier = Modifier.focusProperties { right = submitFocus }
    // Non-null only while the CTA is usable. Fields then show "▶" plus the CTA label on their
    // side, and moving right from them jumps to the submit button.
    val epgCtaReplaceKey: Pair<String, String>? = if (url.value.isNotBlank()) "▶" to ctaLabel else null
    StageFullPage(
        breadcrumb = listOf(title),
        title = stringResource(
            R.string.content_epg_add.takeIf { initial == null }
                ?: R.string.settings_epg_sources_edit,
        ),
        subtitle = "",
        onBack = onCancel,
        modifier = modifier,
        scrollState = scroll,
        rowsFocus = autoFocus,
    ) {
        StageFormField(
            label = stringResource(R.string.epg_source_form_name),
            value = name.value,
            onValueChange = { name.value = it },
            focusRequester = autoFocus,
            helperText = fieldHint,
            exitFocus = epgFillFocus,
            left = true,
            onSideReplace = epgCtaReplaceKey,
            replaceCtaModifier = if (epgCtaReplaceKey != null) ctaExitModifier else null,
        )
        StageFormField(
            label = stringResource(R.string.epg_source_form_url),
            value = url.value,
            onValueChange = { url.value = it },
            helperText = fieldHint,
            exitFocus = epgFillFocus,
            left = true,
            onSideReplace = epgCtaReplaceKey,
            replaceCtaModifier = if (epgCtaReplaceKey != null) ctaExitModifier else null,
            trailingAction = DpadTypableTextFieldAction(
                label = stringResource(R.string.settings_pick_from_playlist),
                onSelect = { playlistPicker.value = true },
                actionFocus = epgFillFocus,
                selectDialogTitle = okLabel,
                helperText = stringResource(R.string.settings_pick_from_playlist_helper),
                backLabel = backLabel,
            ),
        )
        // Bound to the same url state as the URL field above, so typing in either updates both.
        DpadTypableTextField(
            value = url.value,
            onValueChange = { url.value = it },
            singleLine = true,
            focusRequester = epgFillFocus,
            leadingIcon = { Icon(Icons.Rounded.Link, null) },
            onFocusExitRight = epgCtaReplaceKey?.let { { _, _ -> submitFocus.requestFocus() } },
            modifier = Modifier.padding(top = 8.dp).stageLabeledFieldFocus(epgFillFocus),
        )
        Text(
            fieldHintText(
                focusedHint = epgFillFocus.stageFormFieldFocusHintGate(fieldHint),
                actionLabel = stringResource(R.string.settings_pick_from_playlist),
                helperText = stringResource(R.string.settings_pick_from_playlist_helper),
                okLabel = okLabel,
                backLabel = backLabel,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = LocalVerticalListRailMetrics.current.hintColor,
        )
        // The user agent is not typed here. The row opens the playlist picker, and the value comes
        // from the picked entry. A blank value shows as "-".
        DetailKeyValueRow(
            label = stringResource(R.string.epg_source_form_user_agent),
            value = userAgent.value.ifBlank { "-" },
            onClick = { playlistPicker.value = true },
            focusRequester = epgFillFocus,
            helperText = fieldHint,
            modifier = Modifier.padding(top = 8.dp),
        )
        DetailKeyValueRow(
            label = stringResource(R.string.settings_epg_sources_use_logos),
            value = stringResource(
                R.string.common_on_off.takeIf { useLogos.value } ?: R.string.common_on_off_off,
            ),
            onClick = { useLogos.value = !useLogos.value },
            helperText = fieldHint,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = stringResource(R.string.settings_epg_sources_logos_hint),
            style = MaterialTheme.typography.bodySmall,
            color = LocalVerticalListRailMetrics.current.hintColor,
        )
        // Auto-refresh: a picker like every other option.
        DetailKeyValueRow(
            label = stringResource(R.string.settings_epg_sources_auto_refresh),
            value = epgAutoRefreshLabel(autoRefresh.value.mode),
            onClick = { autoRefreshPicker.value = true },
            focusRequester = autoRefreshRowFocus,
            helperText = fieldHint,
            modifier = Modifier.padding(top = 8.dp),
        )
        cta()
    }
    if (playlistPicker.value) {
        // A pick saves at once, without the CTA. It forces ON_OPEN refresh and logos on, takes the
        // picked user agent, and keeps a name the user already typed. onSave gets the picked
        // values directly rather than re-reading every field.
        PlaylistEpgPicker(
            load = loadPlaylistOptions,
            onPick = { picked ->
                userAgent.value = picked.userAgent.orEmpty()
                autoRefresh.value = EpgRefresh(EpgAutoRefresh.STARTUP)
                useLogos.value = true
                if (name.value.isBlank()) name.value = picked.name
                url.value = picked.url
                playlistPicker.value = false
                onSave(picked.url.trim(), name.value.trim(), picked.userAgent.orEmpty(), EpgRefresh(EpgAutoRefresh.STARTUP), true)
            },
            onDismiss = { playlistPicker.value = false },
        )
    }
    // Options are keyed by enum name. An unknown key falls back to OFF.
    if (autoRefreshPicker.value) {
        val autoRefreshTitle = stringResource(R.string.settings_epg_sources_auto_refresh_title)
        val autoRefreshOptions = EpgAutoRefresh.entries.map { it.name to epgAutoRefreshLabel(it) }
        PickerDialog(
            title = autoRefreshTitle,
            options = autoRefreshOptions,
            selected = autoRefresh.value.mode.name,
            onSelect = { value ->
                val picked = runCatching { EpgAutoRefresh.valueOf(value) }.getOrDefault(EpgAutoRefresh.OFF)
                autoRefreshPicker.value = false
                if (picked == EpgAutoRefresh.MANUAL) manualDaysPicker.value = true
                else autoRefresh.value = EpgRefresh(picked)
            },
            onDismiss = { autoRefreshPicker.value = false },
        )
    }
    // Starts at the current manualDays and limits the count to 1..99. Saving stores MANUAL
    // together with that count.
    if (manualDaysPicker.value) {
        val daysTitle = stringResource(R.string.settings_sources_refresh_days_title)
        val daysHelper = stringResource(R.string.settings_sources_refresh_days_hint)
        DayStepperDialog(
            title = daysTitle,
            hint = daysHelper,
            initialDays = autoRefresh.value.manualDays,
            minDays = 1,
            maxDays = 99,
            label = { days -> days.toString() },
            onConfirm = { days ->
                autoRefresh.value = EpgRefresh(EpgAutoRefresh.MANUAL, days)
                manualDaysPicker.value = false
            },
            onDismiss = { manualDaysPicker.value = false },
        )
    }
}
