package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.sync.work.EpgSyncState
import tv.own.owntv.core.util.classifySyncFailure
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.displayText
import tv.own.owntv.ui.theme.OwnTVTheme

@Composable
internal fun EpgRow(
    source: EpgSource,
    autoRefresh: EpgRefresh,
    counts: suspend () -> Triple<Int, Int, Int>?,
    syncState: EpgSyncState,
    deleting: Boolean,
    rowFocus: FocusRequester?,
    actionsFocus: FocusRequester,
    keepPanel: Boolean,
    onFocused: () -> Unit,
    onResync: () -> Unit,
    onCancelSync: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Counts are reloaded whenever the source is synced again or its error changes.
    val countState = produceState<Triple<Int, Int, Int>?>(
        null,
        source.id,
        source.lastSyncAt,
        source.lastError,
    ) {
        // A failed count lookup leaves the value null, so the status falls back to the synced or
        // not-synced text instead of counts.
        value = runCatching { counts() }.getOrNull()
    }

    // The percentage needs both counts to be positive, which also avoids dividing by zero. The
    // multiply is done in Long so large counts cannot overflow Int. The result is capped at 99 so
    // a running sync never reads 100%. For example, 450 of 1000 gives 45, and 1500 of 1000 gives
    // 99.
    val syncingPercent = (syncState as? EpgSyncState.Syncing)
        ?.takeIf { it.baseProgrammes > 0 && it.programmes > 0 }
        ?.let { ((it.programmes * 100L / it.baseProgrammes).toInt()).coerceAtMost(99) }

    // Portal sources show a fixed label rather than their URL. Other URLs are redacted before
    // display.
    val displayUrl = if (EpgRepository.stalkerSourceIdOf(source.url) != null) {
        stringResource(R.string.settings_epg_sources_portal_guide)
    } else {
        HttpClient.redactUrl(source.url)
    }

    // A catch-up count of zero is treated as absent, so no catch-up wording is added.
    val catchupCount = countState.value?.third?.takeIf { it > 0 }
    val catchupLabel = catchupCount?.let {
        pluralStringResource(R.plurals.settings_epg_sources_catchup, it, it)
    }

    // Precedence is live sync progress, then the stored error, then stored counts, then the synced
    // marker, then not synced.
    val status = when {
        syncState is EpgSyncState.Syncing -> {
            when {
                // During a sync, channels are shown alone until programmes arrive. Before either
                // is counted, the status reads as connecting.
                syncState.programmes > 0 -> stringResource(
                    R.string.settings_epg_sources_status_count,
                    pluralStringResource(
                        R.plurals.settings_epg_sources_status_count_channels,
                        syncState.channels,
                        syncState.channels,
                    ),
                    pluralStringResource(
                        R.plurals.settings_epg_sources_status_count_programmes,
                        syncState.programmes,
                        syncState.programmes,
                    ),
                )
                syncState.channels > 0 -> pluralStringResource(
                    R.plurals.settings_epg_sources_status_count_channels,
                    syncState.channels,
                    syncState.channels,
                )
                else -> stringResource(R.string.settings_epg_sources_connecting)
            }
        }
        source.lastError != null -> stringResource(
            R.string.settings_epg_sources_error,
            classifySyncFailure(source.lastError, true).displayText(),
        )
        // Counts with zero programmes fall through to the plain synced text.
        countState.value != null && (countState.value?.second ?: 0) > 0 -> {
            val base = stringResource(
                R.string.settings_epg_sources_status_count,
                pluralStringResource(
                    R.plurals.settings_epg_sources_status_count_channels,
                    countState.value!!.first,
                    countState.value!!.first,
                ),
                pluralStringResource(
                    R.plurals.settings_epg_sources_status_count_programmes,
                    countState.value!!.second,
                    countState.value!!.second,
                ),
            )
            if (catchupLabel != null) {
                stringResource(R.string.settings_epg_sources_status_count_with_catchup, base, catchupLabel)
            } else base
        }
        source.lastSyncAt != null -> {
            val synced = catchupLabel?.let {
                stringResource(R.string.settings_epg_sources_status_synced_with_catchup, it)
            } ?: stringResource(R.string.settings_epg_sources_status_synced)
            synced
        }
        else -> stringResource(R.string.settings_epg_sources_not_synced)
    }

    // An error is only shown while no sync is running, matching the status branch that puts
    // progress before the error.
    val statusIsError = source.lastError != null && syncState !is EpgSyncState.Syncing
    val rowBadge = when {
        // The deleting badge wins over sync progress and the auto-refresh label.
        deleting -> stringResource(R.string.settings_epg_sources_deleting)
        syncState is EpgSyncState.Syncing ->
            syncingPercent?.let { stringResource(R.string.settings_epg_sources_syncing_percent, it) }
                ?: stringResource(R.string.settings_epg_sources_syncing_label)
        autoRefresh.mode != EpgAutoRefresh.OFF ->
            stringResource(R.string.settings_sources_auto_refresh, epgRefreshLabel(autoRefresh))
        else -> null
    }

    // Without a requester from the caller, the row keeps its own requester across recompositions.
    val ownFocus = rowFocus ?: remember { FocusRequester() }
    // A source being deleted offers no actions, so the click handler and the right-focus link are
    // both skipped.
    val rowActions = if (deleting) {
        emptyList()
    } else {
        listOf(
            StageAction(
                icon = OwnTVIcon.REFRESH,
                label = stringResource(
                    if (syncState.isActive) R.string.common_cancel else R.string.settings_sources_resync,
                ),
                onClick = if (syncState.isActive) onCancelSync else onResync,
            ),
            StageAction(
                icon = OwnTVIcon.PENCIL,
                label = stringResource(R.string.common_edit),
                onClick = onEdit,
            ),
            StageAction(
                icon = OwnTVIcon.TRASH,
                label = stringResource(R.string.common_delete),
                onClick = onDelete,
                danger = true,
            ),
        )
    }
    StageSettingRow(
        icon = OwnTVIcon.EPG,
        title = source.name,
        line = if (statusIsError) displayUrl else status,
        value = when {
            statusIsError -> SettingValue.Custom {
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelSmall,
                    color = OwnTVTheme.colors.statusError,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 220.dp),
                    textAlign = TextAlign.End,
                )
            }
            rowBadge != null -> SettingValue.Action(rowBadge)
            else -> null
        },
        onClick = {
            if (rowActions.isNotEmpty()) {
                // requestFocus throws if the actions requester is not attached yet. Catching it
                // means the click is ignored rather than crashing.
                runCatching { actionsFocus.requestFocus() }
            }
        },
        modifier = Modifier
            .focusRequester(ownFocus)
            .focusProperties { if (rowActions.isNotEmpty()) right = actionsFocus }
            .onFocusChanged { if (it.isFocused) onFocused() },
        help = SettingHelp(
            title = source.name,
            body = displayUrl,
            hints = listOf(
                "▶" to stringResource(R.string.settings_key_actions),
                stringResource(R.string.common_back) to stringResource(R.string.common_nav_settings),
            ),
            notes = {
                if (statusIsError) {
                    Text(
                        status,
                        style = MaterialTheme.typography.labelSmall,
                        color = OwnTVTheme.colors.statusError,
                    )
                }
                // The row's actions, reached with ▶ from the row.
                if (rowActions.isNotEmpty()) StageActionColumn(rowActions, ownFocus, actionsFocus)
            },
        ),
        keepHighlight = keepPanel,
    )
}
