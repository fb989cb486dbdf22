package tv.own.owntv.features.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
private fun PlaylistEpgPickerList(
    options: State<List<EpgSourcesViewModel.PlaylistEpg>?>,
    onPick: (EpgSourcesViewModel.PlaylistEpg) -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // Rerun whenever the list changes. Focus is requested only for a non-empty list, because only
    // then is firstFocus attached to an option; requesting focus on an unattached FocusRequester
    // throws.
    LaunchedEffect(options.value) {
        if (!options.value.isNullOrEmpty()) firstFocus.requestFocus()
    }
    val opts = options.value
    // null means the options are still loading, and an empty list means the playlist has no guide
    // sources. These two states are shown differently.
    when {
        // Options are still loading
        opts == null -> Box(
            modifier = Modifier.fillMaxWidth().height(80.mpx),
            contentAlignment = Alignment.Center,
        ) {
            OwnTVSpinner(size = 28)
        }
        opts.isEmpty() -> Text(
            text = stringResource(R.string.settings_epg_sources_none_playlist),
            color = StageColors.Muted,
            style = stageText(17, 500),
        )
        else -> Column(Modifier.trapAllFocusExit().focusGroup()) {
            opts.forEach { epg ->
                val subtitle = if (EpgRepository.stalkerSourceIdOf(epg.url) != null) {
                    stringResource(R.string.settings_epg_sources_portal_guide)
                } else {
                    HttpClient.redactUrl(epg.url)
                }
                // Only the first option gets the focus requester, which the effect above focuses.
                StagePopupOption(
                    epg.name,
                    { onPick(epg) },
                    if (epg == opts.first()) Modifier.focusRequester(firstFocus) else Modifier,
                    subtitle,
                    leading = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
                )
            }
        }
    }
}
