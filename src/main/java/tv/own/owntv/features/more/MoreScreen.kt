/*
 * Shows a two-pane "More" hub: a sidebar sheet listing sections with live counts on the left, and
 * a page area on the right that shows whichever section is selected. The counts come from three
 * view models, plus an error-log count computed on the IO dispatcher. Focus passes from the sheet
 * to a page in one of two ways. Some pages register an entry lambda in pageEntry, and the rest
 * attach the shared pageTarget requester; enterPage tries the lambda first and the requester
 * second. The parent receives its own entry lambda through onEntryHook, and can ask for focus to
 * be put back through restoreFocus and onRestored.
 */
package tv.own.owntv.features.more

import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.features.recordings.RecordingsPage
import tv.own.owntv.features.recordings.RecordingsViewModel
import tv.own.owntv.features.settings.BackupScreen
import tv.own.owntv.features.settings.DeveloperScreen
import tv.own.owntv.features.settings.LocalSyncScreen
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.features.shell.components.RailAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageGroupItem
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
fun MoreScreen(
    profileName: String,
    playlistLabel: String,
    avatarId: Int,
    avatarPath: String,
    onSwitchProfile: () -> Unit,
    onPickAvatar: () -> Unit,
    onOpenSettings: (groupKey: Int?, skipIndex: Boolean) -> Unit,
    onPlayChannel: (Long) -> Unit,
    onPlayMovie: (Long, Long) -> Unit,
    onPlayEpisode: (Long, Long, Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
    onChildFocused: () -> Unit,
    onEntryHook: ((() -> Boolean) -> Unit)? = null,
    restoreFocus: Boolean = false,
    onRestored: () -> Unit = {},
    onPlayRecording: () -> Unit = {},
    modifier: Modifier = Modifier,
    vm: MoreCountsViewModel = koinViewModel(),
    settingsVm: SettingsViewModel = koinViewModel(),
    recordingsVm: RecordingsViewModel = koinViewModel(),
) {
    // Saved with rememberSaveable, so the chosen section survives recreation; SETTINGS is the
    // starting section.
    var selected by rememberSaveable { mutableStateOf(MoreItem.SETTINGS) }
    // Builds one requester per MoreItem entry, so getValue cannot miss for any section.
    val itemFocus = remember { MoreItem.entries.associateWith { FocusRequester() } }
    val pageTarget = remember { FocusRequester() }
    var pageEntry by remember { mutableStateOf<(() -> Boolean)?>(null) }
    var pageFocused by remember { mutableStateOf(false) }
    // Returns true only when focus actually moved. A registered pageEntry wins; otherwise
    // pageTarget is asked, and runCatching turns a requester that no node on the current page has
    // attached into false.
    val enterPage = remember {
        { pageEntry?.invoke() ?: runCatching { pageTarget.requestFocus() }.getOrDefault(false) }
    }
    // Keyed on selected, so it always focuses the current sheet row; the Boolean result is dropped
    // because callers only need the move.
    val backToSheet = remember(itemFocus, selected) {
        { runCatching { itemFocus.getValue(selected).requestFocus() }; Unit }
    }
    // Switching sections drops the entry hook registered by the previous page.
    val choose = remember(selected) {
        { item: MoreItem ->
            if (item != selected) {
                selected = item
                pageEntry = null
            }
        }
    }
    // Hands the parent a lambda that focuses the selected sheet row and reports success. On
    // dispose it is swapped for one that always returns false, so the parent never moves focus
    // into a screen that has left composition.
    DisposableEffect(onEntryHook) {
        onEntryHook?.invoke {
            runCatching { itemFocus.getValue(selected).requestFocus() }.getOrDefault(false)
        }
        onDispose {
            onEntryHook?.invoke { false }
        }
    }
    // Runs only when restoreFocus is true. It tries the page first and falls back to the sheet
    // row, and onRestored is called whichever succeeds so the parent can clear the flag.
    LaunchedEffect(restoreFocus) {
        if (!restoreFocus) return@LaunchedEffect
        // Wait two frames so the sheet and page are laid out before moving focus.
        withFrameNanos { }
        withFrameNanos { }
        if (!enterPage()) runCatching { itemFocus.getValue(selected).requestFocus() }
        onRestored()
    }
    // Back pressed inside a page returns to the sheet; while focus is on the sheet the handler is
    // disabled and Back reaches outer handlers.
    BackHandler(enabled = pageFocused) { backToSheet() }
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    val sync by vm.sync.collectAsStateWithLifecycle()
    val lastBackup by vm.lastBackup.collectAsStateWithLifecycle()
    val playlistCount by vm.playlistCount.collectAsStateWithLifecycle()
    val recordings by recordingsVm.recordings.collectAsStateWithLifecycle()
    val pinned by settingsVm.quickPinnedKeys.collectAsStateWithLifecycle()
    val appContext = LocalContext.current
    // Bumping this key makes produceState recount; ErrorLogPage gets the increment as its
    // callback.
    var errorLogVersion by remember { mutableIntStateOf(0) }
    // Shows 0 until the first count finishes on the IO dispatcher.
    val errorLogCount by produceState(initialValue = 0, errorLogVersion) {
        value = withContext(Dispatchers.IO) { countErrorLogs(appContext) }
    }
    // hasFocus is true whenever any descendant holds focus, so moves within the screen also call
    // onChildFocused.
    Box(modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) onChildFocused() }) {
        Column(
            Modifier.padding(start = 24.mpx, top = 24.mpx, bottom = 24.mpx).width(440.mpx).fillMaxHeight()
                .stageGlass(32.mpx, true).padding(horizontal = 16.mpx, vertical = 26.mpx)
                // Entering the sheet lands on the selected item; Right moves into the current page.
                .focusProperties { onEnter = { runCatching { itemFocus.getValue(selected).requestFocus() } } }
                .onPreviewKeyEvent { e ->
                    e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight && enterPage()
                }
                .focusGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ProfileRow(
                profileName, playlistLabel, playlistCount, avatarId, avatarPath, onSwitchProfile,
                onPickAvatar,
            )
            // value is the trailing text on the row, isSelected highlights the open section, and
            // warn flags the row.
            @Composable
            fun moreItem(item: MoreItem, icon: OwnTVIcon, label: String, value: String?, warn: Boolean) {
                val isSelected = selected == item
                StageGroupItem(label, icon, { choose(item) }, Modifier
                    .focusRequester(itemFocus.getValue(item)), value, isSelected, warn)
            }

            moreItem(MoreItem.SETTINGS, OwnTVIcon.SETTINGS, stringResource(R.string.common_nav_settings), null, warn = false)
            GroupLabel(stringResource(R.string.more_group_your_things))
            moreItem(MoreItem.FAVORITES, OwnTVIcon.FAVORITE, stringResource(R.string.content_category_favorites), favorites.total.toString(), warn = false)
            moreItem(MoreItem.HISTORY, OwnTVIcon.HISTORY, stringResource(R.string.content_category_history), history.total.toString(), warn = false)
            moreItem(MoreItem.RECORDINGS, OwnTVIcon.REC, stringResource(R.string.recordings_title), recordings.size.toString(), warn = false)
            GroupLabel(stringResource(R.string.more_group_keep_safe))
            // With no backup on record the row reads as never and is flagged with warn.
            val lastBackupText = lastBackup?.let { relativeShort(it.at) } ?: stringResource(R.string.common_never)
            moreItem(MoreItem.BACKUP, OwnTVIcon.DOWNLOADS, stringResource(R.string.settings_backup_restore), lastBackupText, warn = lastBackup == null)
            // Shows on or off from sync.listening.
            moreItem(MoreItem.LOCAL_SYNC, OwnTVIcon.PHONE, stringResource(R.string.local_sync_title), stringResource(if (sync.listening) R.string.common_on else R.string.common_off), warn = false)
            GroupLabel(stringResource(R.string.settings_app_group))
            moreItem(MoreItem.ERROR_LOG, OwnTVIcon.WARNING, stringResource(R.string.settings_playback_error_log), errorLogCount.toString(), warn = false)
            moreItem(MoreItem.ABOUT, OwnTVIcon.INFO, stringResource(R.string.settings_about), "5.2.1-share.9", warn = false)
            moreItem(MoreItem.DEVELOPER, OwnTVIcon.GEAR, stringResource(R.string.settings_developer), null, warn = false)
            // Takes the leftover height so the key hints sit at the bottom of the sheet.
            Spacer(Modifier.weight(1f))
            StageKeyHints(listOf(stringResource(R.string.common_ok) to stringResource(R.string.content_key_select), "▶" to stringResource(R.string.content_key_enter), stringResource(R.string.common_back) to stringResource(R.string.content_key_menu)), Modifier.padding(14.mpx, 0.mpx, 0.mpx, 0.mpx), 15)
        }

        // Page area for the selected section; tracks whether focus is inside it.
        Box(Modifier.padding(520.mpx, 128.mpx, 64.mpx, 0.mpx).fillMaxSize()
            .onFocusChanged { pageFocused = it.hasFocus }) {
            // FAVORITES, HISTORY and ERROR_LOG register entry lambdas through pageEntry; SETTINGS,
            // RECORDINGS, BACKUP, LOCAL_SYNC, ABOUT and DEVELOPER attach pageTarget instead.
            when (selected) {
                // The first callback forwards a group key with skipIndex false; the second passes
                // a null key with skipIndex true.
                MoreItem.SETTINGS -> SettingsPage(pageTarget, pinned.size, { onOpenSettings(it, false) }, { onOpenSettings(null, true) })
                // Movies started from favourites always pass 0L as the second argument of
                // onPlayMovie.
                MoreItem.FAVORITES -> FavouritesPage(vm, { pageEntry = it }, onPlayChannel, { onPlayMovie(it, 0L) }, onOpenSeries)
                MoreItem.HISTORY -> HistoryPage(vm, { pageEntry = it }, settingsVm::clearWatchHistory, onPlayChannel, onPlayMovie, onPlayEpisode, onOpenSeries)
                MoreItem.RECORDINGS -> RecordingsPage(recordingsVm, pageTarget, onPlayRecording, backToSheet)
                MoreItem.BACKUP -> BackupScreen(null, Modifier.fillMaxSize(), pageTarget)
                MoreItem.LOCAL_SYNC -> LocalSyncScreen(null, Modifier.fillMaxSize(), pageTarget)
                MoreItem.ERROR_LOG -> ErrorLogPage({ pageEntry = it }, { errorLogVersion++ })
                // The app's own row opens the hub's App page (23, the last of the player groups).
                MoreItem.ABOUT -> AboutPage(vm, pageTarget) { onOpenSettings(23, false) }
                // The wrapper carries pageTarget and groups focus, because DeveloperScreen takes
                // only the back-to-sheet callback.
                MoreItem.DEVELOPER -> Box(Modifier.focusRequester(pageTarget).focusGroup()) {
                    DeveloperScreen(backToSheet)
                }
            }
        }
    }
}

// Relative time of the last backup, at minute resolution.
private fun relativeShort(at: Long): String =
    DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

// Avatar, profile name with playlist summary, and the switch-profile button.
@Composable
private fun ProfileRow(name: String, playlistLabel: String, playlistCount: Int, avatarId: Int, avatarPath: String, onSwitch: () -> Unit, onPickAvatar: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(14.mpx, 4.mpx, 14.mpx, 18.mpx),
    horizontalArrangement = Arrangement.spacedBy(16.mpx), verticalAlignment = Alignment.CenterVertically,
) {
    // The avatar doubles as the button that picks a new avatar; an empty name yields an empty
    // initial, since take(1) of an empty string is empty.
    StageSurface(onClick = onPickAvatar, radius = 29.mpx, modifier = Modifier.size(58.mpx), focus = StageFocus.POSTER, contentAlignment = Alignment.Center) {
        RailAvatar(name.take(1).uppercase(), 58, 24, avatarId = avatarId, avatarPath = avatarPath)
    }
    Column(Modifier.weight(1f)) {
        Text(name, color = StageColors.Text, style = stageText(24, 800), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // playlistCount both selects the plural form and fills the number; for example 1 picks the
        // singular form, giving the label, the separator, then one playlist.
        Text(playlistLabel + stringResource(R.string.content_epg_bits_separator) + pluralStringResource(R.plurals.more_playlist_count, playlistCount, playlistCount),
            color = StageColors.Muted, style = stageText(15.5f, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The content parameter of the surface is passed straight through to ProfileSwitchContent.
    StageSurface(onClick = onSwitch, radius = 15.mpx, modifier = Modifier.height(40.mpx), background = Modifier.background(StageColors.ControlFill, RoundedCornerShape(15.mpx)), contentAlignment = Alignment.Center) { ProfileSwitchContent(it) }
}

// Uppercased section heading in the sidebar.
@Composable
private fun GroupLabel(text: String) {
    // Uppercasing uses the first configured locale, so language-specific case rules, such as the
    // Turkish dotted i, follow the UI language.
    val locale = LocalConfiguration.current.locales[0]
    val upper = text.uppercase(locale)
    Text(
        upper,
        color = StageColors.Dim, style = stageText(12.5f, 800, 0.13.em),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(16.mpx, 16.mpx, 16.mpx, 6.mpx),
    )
}
