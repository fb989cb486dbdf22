package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import java.io.File
import kotlin.jvm.functions.Function14
import kotlinx.coroutines.CoroutineScope
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.repository.SourceTester
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.MAG_USER_AGENTS
import tv.own.owntv.core.setup.displayText
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.SourceTestUi
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.StageSettingsHeading
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * Form body of [AddSourceScreen]: the source-type row, the per-kind fields, the optional settings
 * rows, the connection and HLS tests, the sync scope choices and the hide-new-categories toggle.
 */
@Composable
private fun ColumnScope.addSourceScreenContent(
    editing: Boolean,
    back: String,
    parent: String,
    nameDelegate: MutableState<String>,
    serverDelegate: MutableState<String>,
    usernameDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    m3uUrlDelegate: MutableState<String>,
    toSubmit: Modifier,
    openKeys: List<Pair<String, String>>,
    portalUrlDelegate: MutableState<String>,
    macDelegate: MutableState<String>,
    macValid: Boolean,
    stalkerSerialNumberDelegate: MutableState<String>,
    stalkerDeviceIdDelegate: MutableState<String>,
    stalkerDeviceId2Delegate: MutableState<String>,
    stalkerSignatureDelegate: MutableState<String>,
    userAgentDelegate: MutableState<String>,
    refererDelegate: MutableState<String>,
    changeKeys: List<Pair<String, String>>,
    showDefaultToggle: Boolean,
    isDefaultDelegate: MutableState<Boolean>,
    switchKeys: List<Pair<String, String>>,
    ok: String,
    canTest: Boolean,
    initial: SourceEntity?,
    scope: CoroutineScope,
    sourceTester: SourceTester,
    channelDao: ChannelDao,
    xtreamClient: XtreamClient,
    testedSupportDelegate: MutableState<HlsSupport?>,
    sourceDao: SourceDao,
    preferHlsDelegate: MutableState<Boolean>,
    showContentToggles: Boolean,
    syncLiveDelegate: MutableState<SyncScopeChoice>,
    syncMoviesDelegate: MutableState<SyncScopeChoice>,
    syncSeriesDelegate: MutableState<SyncScopeChoice>,
    settings: SettingsRepository,
    hideNewCatsDelegate: State<Boolean>,
    onStartStalker: Function14<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *>?,
    kindDelegate: MutableState<SourceKind>,
    submitHint: Pair<String, String>,
    submitButton: @Composable () -> Unit,
    fieldHelp: String,
    showFileBrowserDelegate: MutableState<Boolean>,
    showUaPresetPickerDelegate: MutableState<Boolean>,
    autoRefreshDelegate: MutableState<PlaylistRefresh>,
    showAutoRefreshPickerDelegate: MutableState<Boolean>,
    sourceTestDelegate: MutableState<SourceTestUi>,
    hlsTestDelegate: MutableState<HlsTestUi>,
    hideNewCatsProfileDelegate: MutableState<Long>,
) {
    // Adding a source picks the type with a segmented control; editing only shows the saved type.
    // Stalker is offered only when a pairing handler is provided.
    val kinds = buildList {
        add(SourceKind.XTREAM)
        add(SourceKind.M3U)
        // The order of these adds sets the segment order shown to the user.
        if (onStartStalker != null) add(SourceKind.STALKER)
    }
    // Labels are built in the same order as kinds, so the index of a kind in kinds is also the
    // index of its label. The segmented control relies on this.
    val kindLabels = kinds.map { k ->
        when (k) {
            SourceKind.XTREAM -> stringResource(R.string.setup_xtream)
            SourceKind.M3U -> stringResource(R.string.setup_m3u)
            SourceKind.STALKER -> stringResource(R.string.setup_stalker_mac)
        }
    }
    StageSettingRow(
        icon = OwnTVIcon.LIST,
        title = stringResource(R.string.settings_source_type),
        line = stringResource(R.string.settings_line_source_type),
        value = if (editing) {
            // When editing, the label is looked up by the kind's position in kinds, so the saved
            // kind must be one of the listed kinds; indexOf returns -1 for a kind that is not
            // listed, and indexing the labels with -1 throws.
            SettingValue.Action(kindLabels[kinds.indexOf(kindDelegate.value)])
        } else {
            // The selected segment is the current kind's position in kinds.
            SettingValue.Segmented(kindLabels, kinds.indexOf(kindDelegate.value))
        },
        onClick = { onKindRowClick(editing, kinds, kindDelegate) },
        onValueChange = if (editing) null else ({ onKindSelected(kinds, kindDelegate, it) }),
        help = sourceHelp(
            submitHint,
            submitButton,
            stringResource(R.string.settings_source_type),
            stringResource(
                if (editing) R.string.setup_edit_source_description
                else R.string.setup_byo_source_description,
            ),
            buildList {
                // While editing, only the back key is listed, because the type row cannot be
                // changed.
                if (editing) add(back to parent)
                else {
                    // When adding, the left and right keys move between the segments.
                    add("◀ ▶" to stringResource(R.string.settings_key_change))
                    add(back to parent)
                }
            },
        ),
    )

    // Optional name; the placeholder shows the default.
    sourceField(
        fieldHelp,
        submitButton,
        toSubmit,
        parent,
        submitHint,
        stringResource(R.string.setup_source_name_optional),
        nameDelegate.value,
        { nameDelegate.value = it },
        stringResource(R.string.setup_default_iptv),
    )

    // Fields depend on the selected kind.
    when (kindDelegate.value) {
        SourceKind.XTREAM -> {
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_server_url), serverDelegate.value, {
                serverDelegate.value = it
            }, placeholder = stringResource(R.string.setup_server_example), keyboardType = KeyboardType.Uri)
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_username), usernameDelegate.value, {
                usernameDelegate.value = it
            })
            // When editing, the password field uses the setup_password_keep label instead of the
            // plain password label.
            sourceField(
                fieldHelp,
                submitButton,
                toSubmit, parent, submitHint,
                stringResource(if (editing) R.string.setup_password_keep else R.string.setup_password),
                passwordDelegate.value, { passwordDelegate.value = it }, isPassword = true
            )
        }
        SourceKind.M3U -> {
            sourceField(
                fieldHelp,
                submitButton,
                toSubmit, parent, submitHint, stringResource(R.string.setup_playlist_url_local_file), m3uUrlDelegate.value, {
                    m3uUrlDelegate.value = it
                },
                placeholder = stringResource(R.string.setup_playlist_example),
                keyboardType = KeyboardType.Uri,
                supportingText = stringResource(R.string.settings_help_playlist_url)
            )
            // A picked local file is kept as its absolute path in the playlist URL.
            val selectedFile = remember(m3uUrlDelegate.value) {
                // Only values starting with "/" count as a picked local file, and only the last
                // path segment is shown. For example, "/sdcard/Download/list.m3u" shows
                // "list.m3u", while an http URL gives null and the generic subtitle. Keying
                // remember on the URL recomputes this on every edit.
                m3uUrlDelegate.value.takeIf { it.startsWith("/") }?.let(::File)?.name
            }
            StageSettingRow(
                icon = OwnTVIcon.FOLDER,
                title = stringResource(R.string.settings_choose_local_file),
                line = if (selectedFile == null) {
                    stringResource(R.string.settings_line_local_file)
                } else {
                    // Only the file name is shown, not the full stored path.
                    stringResource(R.string.setup_local_file_prefix, selectedFile)
                },
                value = SettingValue.Opens(null),
                onClick = { showFileBrowserDelegate.value = true },
                keepSearchFocus = toSubmit,
                help = sourceHelp(
                    submitHint,
                    submitButton,
                    stringResource(R.string.settings_choose_local_file),
                    stringResource(R.string.setup_local_file_choose),
                    openKeys,
                ),
            )
        }
        SourceKind.STALKER -> {
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_portal_url), portalUrlDelegate.value, {
                portalUrlDelegate.value = it
            }, placeholder = stringResource(R.string.setup_portal_example), keyboardType = KeyboardType.Uri)
            // The invalid-MAC hint appears only for a non-blank value that fails macValid, so an
            // empty field shows no warning.
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_mac_address), macDelegate.value, { macDelegate.value = it }, placeholder = stringResource(R.string.setup_mac_example), supportingText = if (macDelegate.value.isNotBlank() && !macValid) stringResource(R.string.setup_mac_invalid) else null)
            // Advanced identity fields, all optional.
            StageSettingsHeading(stringResource(R.string.setup_stalker_advanced_identity), count = 5)
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_serial_number_optional), stalkerSerialNumberDelegate.value, {
                stalkerSerialNumberDelegate.value = it
            })
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_device_id_optional), stalkerDeviceIdDelegate.value, {
                stalkerDeviceIdDelegate.value = it
            })
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_device_id2_optional), stalkerDeviceId2Delegate.value, {
                stalkerDeviceId2Delegate.value = it
            })
            sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_stalker_signature_optional), stalkerSignatureDelegate.value, {
                stalkerSignatureDelegate.value = it
            })
            StageSettingRow(
                icon = OwnTVIcon.PHONE,
                title = stringResource(R.string.setup_device_model_preset),
                line = MAG_USER_AGENTS.find { it.userAgent == userAgentDelegate.value }?.let {
                    stringResource(it.labelRes)
                },
                value = SettingValue.Opens(null),
                onClick = { showUaPresetPickerDelegate.value = true },
                keepSearchFocus = toSubmit,
                help = sourceHelp(
                    submitHint,
                    submitButton,
                    stringResource(R.string.setup_device_model_preset),
                    stringResource(R.string.setup_device_model_preset_title),
                    openKeys,
                ),
            )
        }
    }

    // Optional fields shared by all source kinds.
    StageSettingsHeading(stringResource(R.string.settings_form_optional), count = null)
    // This field holds the same value the Stalker device-model preset row matches against. Editing
    // it here changes which preset, if any, that row names.
    sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_user_agent_optional), userAgentDelegate.value, {
        userAgentDelegate.value = it
    }, placeholder = stringResource(R.string.setup_user_agent_example))
    sourceField(fieldHelp, submitButton, toSubmit, parent, submitHint, stringResource(R.string.setup_referer_optional), refererDelegate.value, {
        refererDelegate.value = it
    }, placeholder = stringResource(R.string.setup_referer_example))
    // Only the label of the current refresh choice is shown here; the choice itself is made in the
    // picker opened on click.
    StageSettingRow(
        icon = OwnTVIcon.REFRESH,
        title = stringResource(R.string.setup_auto_refresh),
        line = stringResource(R.string.setup_auto_refresh_description),
        value = SettingValue.Choice(playlistAutoRefreshLabel(autoRefreshDelegate.value)),
        onClick = { showAutoRefreshPickerDelegate.value = true },
        keepSearchFocus = toSubmit,
        help = sourceHelp(
            submitHint,
            submitButton,
            stringResource(R.string.setup_auto_refresh),
            stringResource(R.string.setup_auto_refresh_description),
            changeKeys,
        ),
    )
    // Default-playlist toggle, shown only when the caller asks for it.
    if (showDefaultToggle) {
        StageSettingRow(
            icon = OwnTVIcon.STAR,
            title = stringResource(R.string.setup_default_playlist),
            line = stringResource(R.string.setup_default_playlist_description),
            value = SettingValue.Switch(isDefaultDelegate.value),
            onClick = { isDefaultDelegate.value = !isDefaultDelegate.value },
            keepSearchFocus = toSubmit,
            help = sourceHelp(
                submitHint,
                submitButton,
                stringResource(R.string.setup_default_playlist),
                stringResource(R.string.setup_default_playlist_description),
                switchKeys,
            ),
        )
    }

    // Manual connection test.
    val testTitle = stringResource(
        if (sourceTestDelegate.value is SourceTestUi.Running) R.string.setup_testing
        else R.string.setup_test_connection,
    )
    // The title switches to the testing text while a test is Running. The row is disabled when
    // canTest is false, and canTest is also passed to runSourceTest.
    StageSettingRow(
        icon = OwnTVIcon.INFO,
        title = testTitle,
        line = null,
        value = null,
        onClick = {
            runSourceTest(
                canTest,
                sourceTestDelegate,
                scope,
                initial,
                userAgentDelegate,
                refererDelegate,
                kindDelegate,
                nameDelegate,
                serverDelegate,
                usernameDelegate,
                passwordDelegate,
                m3uUrlDelegate,
                portalUrlDelegate,
                macDelegate,
                stalkerSerialNumberDelegate,
                stalkerDeviceIdDelegate,
                stalkerDeviceId2Delegate,
                stalkerSignatureDelegate,
                sourceTester,
            )
        },
        keepSearchFocus = toSubmit,
        help = sourceHelp(
            submitHint, submitButton,
            testTitle,
            stringResource(R.string.setup_byo_source_description),
            listOf(ok to testTitle, back to parent),
        ),
        enabled = canTest,
    )

    // HLS support test and preference, Xtream only.
    if (kindDelegate.value == SourceKind.XTREAM) {
        // The title switches to the testing text while the HLS test is in the Testing state.
        val hlsTitle = stringResource(
            if (hlsTestDelegate.value is HlsTestUi.Testing) R.string.setup_hls_testing
            else R.string.setup_hls_test_support,
        )
        // The result line is null while idle or while the test is running. The help text then
        // falls back to the generic prefer-HLS description.
        val hlsLine = when (val test = hlsTestDelegate.value) {
            is HlsTestUi.Complete -> displayText(test.test, LocalContext.current.resources)
            is HlsTestUi.Failed -> stringResource(R.string.setup_hls_test_failed, test.rawMessage)
            else -> null
        }
        // runHlsTest gets the same state holders this screen reads. Its outcome drives this row's
        // title and subtitle, and it also drives the support text of the prefer-HLS row below.
        StageSettingRow(
            icon = OwnTVIcon.LIVE_TV,
            title = hlsTitle,
            line = hlsLine,
            value = null,
            onClick = {
                runHlsTest(
                    hlsTestDelegate,
                    serverDelegate, usernameDelegate, passwordDelegate,
                    scope, initial, channelDao, xtreamClient, sourceDao, nameDelegate,
                    userAgentDelegate, testedSupportDelegate,
                )
            },
            keepSearchFocus = toSubmit,
            help = sourceHelp(
                submitHint,
                submitButton,
                hlsTitle,
                hlsLine ?: stringResource(R.string.setup_prefer_hls_description),
                listOf(ok to hlsTitle, back to parent),
            ),
        )
        // Support is resolved in this order: a fresh test result in testedSupportDelegate, then
        // the saved hlsSupported of the source being edited, then UNKNOWN. The help text below
        // repeats the same lookup, so change both together.
        StageSettingRow(
            icon = OwnTVIcon.LIVE_TV,
            title = stringResource(R.string.setup_prefer_hls_live_tv),
            line = stringResource(
                when (testedSupportDelegate.value ?: initial?.hlsSupported ?: HlsSupport.UNKNOWN) {
                    // SUPPORTED and UNSUPPORTED get their own descriptions; UNKNOWN uses the
                    // generic one.
                    HlsSupport.SUPPORTED -> R.string.setup_prefer_hls_description_supported
                    HlsSupport.UNSUPPORTED -> R.string.setup_prefer_hls_description_unsupported
                    HlsSupport.UNKNOWN -> R.string.setup_prefer_hls_description
                },
            ),
            value = SettingValue.Switch(preferHlsDelegate.value),
            onClick = { preferHlsDelegate.value = !preferHlsDelegate.value },
            keepSearchFocus = toSubmit,
            help = sourceHelp(
                submitHint, submitButton, stringResource(R.string.setup_prefer_hls_live_tv),
                stringResource(
                    when (testedSupportDelegate.value ?: initial?.hlsSupported ?: HlsSupport.UNKNOWN) {
                        HlsSupport.SUPPORTED -> R.string.setup_prefer_hls_description_supported
                        HlsSupport.UNSUPPORTED -> R.string.setup_prefer_hls_description_unsupported
                        HlsSupport.UNKNOWN -> R.string.setup_prefer_hls_description
                    },
                ),
                switchKeys,
            ),
        )
    }

    // Which catalogs the source syncs.
    if (showContentToggles) {
        StageSettingsHeading(stringResource(R.string.setup_what_to_sync), count = 3)
        // A local row model lets the three catalog rows share one rendering loop. Each row carries
        // its own getter value and setter for its scope choice.
        data class SyncRow(
            val icon: OwnTVIcon,
            val title: String,
            val subtitle: String,
            val detail: String,
            val choice: SyncScopeChoice,
            val setChoice: (SyncScopeChoice) -> Unit,
        )
        // One explanation text is shared by all three catalog rows. A different resource is used
        // while editing an existing source.
        val syncChoiceMeaning = stringResource(
            when {
                editing -> R.string.setup_sync_off_editing
                else -> R.string.setup_sync_choices
            },
        )
        // Rows render in this order: live TV, movies, series. Each setter writes only its own
        // state holder.
        listOf(
            SyncRow(
                icon = OwnTVIcon.LIVE_TV,
                title = stringResource(R.string.setup_live_tv),
                subtitle = stringResource(R.string.setup_channels_categories),
                detail = syncChoiceMeaning,
                choice = syncLiveDelegate.value,
                setChoice = { syncLiveDelegate.value = it },
            ),
            SyncRow(
                icon = OwnTVIcon.MOVIES,
                title = stringResource(R.string.setup_movies),
                subtitle = stringResource(R.string.setup_vod_movie_catalog),
                detail = syncChoiceMeaning,
                choice = syncMoviesDelegate.value,
                setChoice = { syncMoviesDelegate.value = it },
            ),
            SyncRow(
                icon = OwnTVIcon.SERIES,
                title = stringResource(R.string.setup_series),
                subtitle = stringResource(R.string.setup_tv_series_catalog),
                detail = syncChoiceMeaning,
                choice = syncSeriesDelegate.value,
                setChoice = { syncSeriesDelegate.value = it },
            ),
        ).forEach { row ->
            SyncScopeStageRow(
                icon = row.icon,
                title = row.title,
                subtitle = row.subtitle,
                choice = row.choice,
                editing = editing,
                help = sourceHelp(submitHint, submitButton, row.title, row.detail, changeKeys),
                keepSearchFocus = toSubmit,
                onChoice = row.setChoice,
            )
        }
    }

    // Hide-new-categories toggle, only when adding a source and the profile id is valid.
    if (!editing && hideNewCatsProfileDelegate.value >= 0L) {
        // hideNewCatsDelegate is a read-only State, so this switch cannot flip it directly. The
        // click goes through toggleHideNewCats with the settings repository and profile id, and
        // the switch shows whatever value that state then reports.
        StageSettingRow(
            icon = OwnTVIcon.EYE_OFF,
            title = stringResource(R.string.setup_hide_new_categories),
            line = stringResource(R.string.setup_hide_new_categories_description),
            value = SettingValue.Switch(hideNewCatsDelegate.value),
            onClick = {
                toggleHideNewCats(
                    scope, settings, hideNewCatsProfileDelegate, hideNewCatsDelegate,
                )
            },
            keepSearchFocus = toSubmit,
            help = sourceHelp(
                submitHint, submitButton,
                stringResource(R.string.setup_hide_new_categories),
                stringResource(R.string.setup_hide_new_categories_description),
                switchKeys,
            ),
        )
    }
}
