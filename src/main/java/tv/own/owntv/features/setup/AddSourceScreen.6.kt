package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.repository.SourceTester
import tv.own.owntv.core.settings.PlaylistAutoRefresh
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.DayStepperDialog
import tv.own.owntv.ui.components.OwnTVIcon

// Helpers of the add-source screen: stepping through source kinds, starting the source and HLS
// connection tests, applying the auto-refresh choice, building the refresh labels, and drawing
// the manual days dialog and the sync scope row.

/** Moves to the next source kind, wrapping around; the kind stays fixed while editing. */
private class CycleSourceKindBlock(
    private val editing: Boolean,
    private val kinds: List<SourceKind>,
    private val kindState: MutableState<SourceKind>,
) : Function0<Unit> {
    override fun invoke() {
        if (!editing) {
            // If the current kind is not in the list, indexOf gives -1 and the next step lands on
            // the first kind. With three kinds, index 2 wraps to (2 + 1) % 3 = 0. The list must
            // not be empty, or the modulo divides by zero.
            val i = kinds.indexOf(readSourceKind(kindState))
            writeSourceKind(kindState, kinds[(i + 1) % kinds.size])
        }
    }
}

/** Moves the source kind by the given step, clamped to the ends of the list. */
private class StepSourceKindByBlock(
    private val kinds: List<SourceKind>,
    private val kindState: MutableState<SourceKind>,
) : Function1<Int, Unit> {
    override fun invoke(step: Int) {
        // Unlike the cycle above, this clamps at both ends and does not wrap. An empty list makes
        // coerceIn(0, -1) throw. An unknown current kind (-1) with step +1 lands on index 0.
        val i = kinds.indexOf(readSourceKind(kindState))
        writeSourceKind(kindState, kinds[(i + step).coerceIn(0, kinds.lastIndex)])
    }
}

/** Starts the source test when none is shown yet and the source can be tested. */
private class StartSourceTestIfIdleBlock(
    private val canTest: Boolean,
    private val sourceTest: MutableState<SourceTestUi?>,
    private val scope: CoroutineScope,
    private val initial: SourceEntity?,
    private val userAgent: MutableState<String>,
    private val referer: MutableState<String>,
    private val kind: MutableState<SourceKind>,
    private val name: MutableState<String>,
    private val server: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val m3uUrl: MutableState<String>,
    private val portalUrl: MutableState<String>,
    private val mac: MutableState<String>,
    private val stalkerSerialNumber: MutableState<String>,
    private val stalkerDeviceId: MutableState<String>,
    private val stalkerDeviceId2: MutableState<String>,
    private val stalkerSignature: MutableState<String>,
    private val sourceTester: SourceTester,
) : Function0<Unit> {
    override fun invoke() {
        // Once a result is shown, no new test starts until that result is cleared back to null.
        if (readSourceTest(sourceTest) == null && canTest) {
            runSourceTest(
                scope = scope,
                initial = initial,
                userAgent = userAgent,
                referer = referer,
                kind = kind,
                name = name,
                server = server,
                username = username,
                password = password,
                m3uUrl = m3uUrl,
                portalUrl = portalUrl,
                mac = mac,
                stalkerSerialNumber = stalkerSerialNumber,
                stalkerDeviceId = stalkerDeviceId,
                stalkerDeviceId2 = stalkerDeviceId2,
                stalkerSignature = stalkerSignature,
                sourceTest = sourceTest,
                sourceTester = sourceTester,
            )
        }
    }
}

/** Starts the HLS test when none is running and server, username and password are filled in. */
private class StartHlsTestIfReadyBlock(
    private val hlsTest: MutableState<HlsTestUi?>,
    private val server: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val scope: CoroutineScope,
    private val initial: SourceEntity?,
    private val channelDao: ChannelDao,
    private val xtreamClient: XtreamClient,
    private val sourceDao: SourceDao,
    private val name: MutableState<String>,
    private val userAgent: MutableState<String>,
    private val testedSupport: MutableState<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        // Only a running test blocks a new one; a finished result can be retried. Fields holding
        // only whitespace count as empty.
        val canHlsTest = readHlsTest(hlsTest) !is HlsTestUi.Testing && readServer(server).isNotBlank() && readUsername(username).isNotBlank() && readPassword(password).isNotBlank()
        if (canHlsTest) {
            runHlsTest(scope, hlsTest, initial, channelDao, xtreamClient, sourceDao, name, server, username, password, userAgent, testedSupport)
        }
    }
}

/** Saves the hide-new-categories choice in the background. */
private class HideNewCatsBlock(
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
    private val hideNewCatsProfile: MutableState<Boolean>,
    private val hideNewCats: State<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Both values are read when the coroutine runs, not when the click happens.
        scope.launch {
            settings.setHideNewCategoriesForProfile(hideNewCatsProfile.value, hideNewCats.value)
        }
    }
}

/** Applies a picked auto-refresh mode; "manual" asks for the number of days first. */
private fun BoxScope.pickAutoRefresh(
    autoRefresh: MutableState<PlaylistRefresh>,
    showAutoRefreshPicker: MutableState<Boolean>,
    showManualDaysPicker: MutableState<Boolean>,
    value: String,
) {
    // valueOf throws on an unknown name, so any unrecognised value falls back to OFF.
    val mode = runCatching { 
        PlaylistAutoRefresh.valueOf(
            value
        )
     }.getOrDefault(PlaylistAutoRefresh.OFF)
    // The mode picker closes before the days dialog opens, so the two never show together.
    showAutoRefreshPicker.value = false
    // MANUAL changes nothing until the days are confirmed. Other modes keep the stored manualDays,
    // so switching back to manual keeps the earlier count.
    if (mode == PlaylistAutoRefresh.MANUAL) showManualDaysPicker.value = true
    else writeAutoRefresh(autoRefresh, PlaylistRefresh(mode, readAutoRefresh(autoRefresh).manualDays))
}

@Composable
private fun refreshModeLabel(mode: PlaylistAutoRefresh): String = stringResource(
    when (mode) {
        PlaylistAutoRefresh.OFF -> R.string.settings_sources_refresh_off
        PlaylistAutoRefresh.STARTUP -> R.string.settings_sources_refresh_startup
        PlaylistAutoRefresh.HOURS_6 -> R.string.settings_sources_refresh_6h
        PlaylistAutoRefresh.HOURS_12 -> R.string.settings_sources_refresh_12h
        PlaylistAutoRefresh.MANUAL -> R.string.settings_sources_refresh_manual
    }
)

/** Human-readable label for a playlist auto-refresh setting. */
@Composable
fun playlistAutoRefreshLabel(refresh: PlaylistRefresh): String =
    if (refresh.mode == PlaylistAutoRefresh.MANUAL) {
        // The day count is passed twice: once to choose the plural form and once as the number in
        // the text.
        pluralStringResource(
            R.plurals.settings_sources_refresh_days,
            refresh.manualDays,
            refresh.manualDays,
        )
    } else {
        refreshModeLabel(refresh.mode)
    }

/** Asks for the number of days between refreshes in manual mode (1 to 99). */
@Composable
private fun ManualDaysDialog(
    initialDays: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    DayStepperDialog(
        title = stringResource(
            R.string.settings_sources_refresh_days_title
        ),
        hint = stringResource(R.string.settings_sources_refresh_days_hint),
        initialDays = initialDays,
        min = 1,
        max = 99,
        formatDays = {
            pluralStringResource(
                R.plurals.settings_sources_refresh_days,
                it,
                it,
            )
        },
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

/**
 * Segmented row choosing when a sync scope runs: now, later or off. While editing
 * only on/off are offered.
 */
@Composable
private fun SyncScopeStageRow(
    icon: OwnTVIcon,
    label: String,
    desc: String,
    value: SyncScopeChoice,
    editing: Boolean,
    help: SettingHelp,
    modifier: Modifier,
    onChange: (SyncScopeChoice) -> Unit,
) {
    val options = if (editing) {
        // While editing there is no Later choice, and Now is labelled as "On".
        listOf(SyncScopeChoice.Now, SyncScopeChoice.Off)
    } else {
        listOf(SyncScopeChoice.Now, SyncScopeChoice.Later, SyncScopeChoice.Off)
    }
    val labels = options.map {
        when (it) {
            SyncScopeChoice.Now -> stringResource(
                if (editing) R.string.setup_on
                else R.string.setup_now
            )
            SyncScopeChoice.Later -> stringResource(
                R.string.setup_later
            )
            SyncScopeChoice.Off -> stringResource(R.string.setup_off)
        }
    }
    // A value missing from the options shows as the first segment instead of failing. For example,
    // Later while editing displays as "On".
    val i = options.indexOf(value).coerceAtLeast(0)
    // A click wraps to the next option, while adjusting clamps at the ends. Both step from the
    // displayed index i, not from the stored value.
    StageSettingRow(
        icon = icon,
        label = label,
        desc = desc,
        value = SettingValue.Segmented(options = labels, index = i),
        onClick = { onChange(options[(i + 1) % options.size]) },
        help = help,
        onAdjust = { step -> onChange(options[(i + step).coerceIn(0, options.lastIndex)]) },
        modifier = modifier,
    )
}
