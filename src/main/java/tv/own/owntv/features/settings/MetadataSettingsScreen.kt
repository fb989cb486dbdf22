/*
 * Settings page for the metadata service, reading five values from the settings model and writing
 * each back through its setter. The mode row shows a segmented value whose index is the mode's
 * ordinal, so its three labels follow the enum's order; OK wraps to the next mode while left and
 * right clamp. Language, API key and server address are edited in local drafts and saved only on
 * submit, and a draft resets whenever its stored value changes. The key row's second line shows
 * whether an own key or the shared tier is in effect.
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
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.metadata.MetadataConfig
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.ui.components.OwnTVIcon

/** The metadata service page: the mode, the language of the details, an own API key and the server address. */
@Composable
fun MetadataSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: SettingsViewModel = koinViewModel()
    val mode by vm.metadataMode.collectAsStateWithLifecycle()
    val language by vm.metadataLanguage.collectAsStateWithLifecycle()
    val apiKey by vm.tmdbApiKey.collectAsStateWithLifecycle()
    val serverUrl by vm.metadataServerUrl.collectAsStateWithLifecycle()
    // Only used to pick the key row's second line.
    val tier by vm.metadataTier.collectAsStateWithLifecycle()
    // Drafts follow the stored values until the user edits them.
    var languageDraft by remember(language) { mutableStateOf(language) }
    var keyDraft by remember(apiKey) { mutableStateOf(apiKey) }
    var urlDraft by remember(serverUrl) { mutableStateOf(serverUrl) }
    val rowsFocus = remember { FocusRequester() }
    // Focus moves into the rows once, on first composition; runCatching keeps a requester that is
    // not attached yet from throwing.
    LaunchedEffect(Unit) { runCatching { rowsFocus.requestFocus() } }
    val info = stringResource(R.string.settings_metadata_root_description)

    StageFullPage(listOf(stringResource(R.string.settings_group_app)), stringResource(R.string.settings_metadata), stringResource(R.string.settings_line_metadata), onBack, modifier, rowsFocus = rowsFocus) {
        // With three modes, OK from ordinal 2 wraps to (2 + 1) % 3 = 0, while left at ordinal 0
        // gives -1, which coerceIn holds at 0.
        val modes = MetadataMode.entries
        val modeTitle = stringResource(R.string.settings_metadata_mode)
        // The selected index is the ordinal, so the labels must stay in the order off, provider
        // first, metadata first to match the entries.
        val modeValue = SettingValue.Segmented(
            listOf(
                stringResource(R.string.settings_metadata_mode_off),
                stringResource(R.string.settings_metadata_mode_provider_first),
                stringResource(R.string.settings_metadata_mode_metadata_first),
            ),
            mode.ordinal,
        )
        // OK cycles through the modes; ◀▶ step and stop at either end.
        StageSettingRow(
            icon = OwnTVIcon.INFO,
            title = modeTitle,
            value = modeValue,
            onClick = { vm.setMetadataMode(modes[(mode.ordinal + 1) % modes.size]) },
            onAdjust = { d -> vm.setMetadataMode(modes[(mode.ordinal + d).coerceIn(0, modes.size - 1)]) },
            help = SettingHelp(modeTitle, info, options = modeValue.options, selected = mode.ordinal, hints = settingHints(modeValue, false)),
        )
        // The language is trimmed before it is saved; the draft itself keeps what was typed until
        // the stored value comes back.
        StageFieldRow(
            icon = OwnTVIcon.LANGUAGE, label = stringResource(R.string.settings_language), value = languageDraft,
            onValueChange = { languageDraft = it },
            help = SettingHelp(stringResource(R.string.settings_language), info),
            onSubmit = { vm.setMetadataLanguage(languageDraft.trim()) },
        )
        // The tier line reflects the model's tier, not the draft, so typing a key changes nothing
        // until it is submitted and stored.
        StageFieldRow(
            icon = OwnTVIcon.PENCIL, label = stringResource(R.string.settings_metadata_api_key), value = keyDraft,
            onValueChange = { keyDraft = it },
            help = SettingHelp(stringResource(R.string.settings_metadata_api_key), info),
            secondary = stringResource(if (tier == MetadataConfig.Tier.OWN_KEY) R.string.settings_metadata_tier_own_key else R.string.settings_metadata_tier_shared),
            onSubmit = { vm.setTmdbApiKey(keyDraft) },
        )
        // Saved as typed on submit; the model sees the raw draft.
        StageFieldRow(
            icon = OwnTVIcon.DNS, label = stringResource(R.string.setup_server_url), value = urlDraft,
            onValueChange = { urlDraft = it },
            help = SettingHelp(stringResource(R.string.setup_server_url), info),
            onSubmit = { vm.setMetadataServerUrl(urlDraft) },
        )
    }
}
