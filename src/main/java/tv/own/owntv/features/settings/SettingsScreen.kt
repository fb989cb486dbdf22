/*
 * Builds the settings hub from a fixed list of pages, each with an icon, a title and a composable.
 * Opening a row stores the page's index in saveable state. A full page is then drawn instead of
 * the hub, and a dialog page is drawn over it. Private composables connect the settings store's
 * flows to shared pages: the navigation popup, fonts, background and glass, the appearance rows
 * shown inline in the hub, and the app icon row. Each change runs a suspend setter in a coroutine
 * scope tied to its composable, and the screens redraw from the flows rather than from local
 * copies.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.SettingsRepository.NavHideAfter
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.theme.AccentColor
import tv.own.owntv.core.theme.BackgroundConfig
import tv.own.owntv.core.theme.BackgroundStyle
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.theme.GlassConfig
import tv.own.owntv.core.theme.ThemeMode
import tv.own.owntv.core.theme.UiZoom
import tv.own.owntv.features.customize.CustomizeScreen
import tv.own.owntv.features.profiles.ProfilePictureChooser
import tv.own.owntv.features.setup.DisplaySizeViewModel
import tv.own.owntv.features.shell.components.GlassBackgroundPage
import tv.own.owntv.features.shell.components.SetAppIconReference
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.features.shell.components.applyGlassBackground
import tv.own.owntv.features.shell.components.importBackgroundPicture
import tv.own.owntv.features.sports.SportsSettingsScreen
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.rememberDialogFocusRestore
import tv.own.owntv.ui.theme.labelRes

/** One page the settings hub opens: its row, and the page itself. */
private class SettingsPage(
    val icon: OwnTVIcon,
    val titleRes: Int,
    /** Shown over the hub rather than in its place. */
    val dialog: Boolean = false,
    val content: @Composable (onBack: () -> Unit, modifier: Modifier) -> Unit,
)

/**
 * The list order is the hub's row order, and an open page is known only by its index here.
 * SettingsStart.group and the saved open index therefore depend on this order, and inserting or
 * moving an entry changes what an index opens. The VideoGroup pages follow the sports page in
 * VideoGroup.entries order.
 */
private val settingsPages = listOf(
    SettingsPage(OwnTVIcon.PLAYLIST, R.string.settings_playlists) { back, m -> ManageSourcesScreen(back, m) },
    SettingsPage(OwnTVIcon.LAYERS, R.string.settings_customize_title) { back, m -> CustomizeScreen(back, m) },
    SettingsPage(OwnTVIcon.HOME, R.string.settings_home_screen) { back, m -> HomeSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.LIST, R.string.settings_browsing_lists) { back, m -> BrowsingListsSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.MENU, R.string.settings_content_menus_title) { back, m -> ContentMenuSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.PANEL_WIDTH, R.string.settings_guide_width) { back, m -> GuideWidthSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.WEATHER, R.string.settings_title_date_time_weather) { back, m -> WeatherSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.PIP, R.string.settings_mini_player, dialog = true) { back, _ -> MiniPlayerSettingsDialog(back) },
    SettingsPage(OwnTVIcon.DNS, R.string.settings_dns) { back, m -> DnsSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.LANGUAGE, R.string.settings_language) { back, m -> LanguageSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.INFO, R.string.settings_metadata) { back, m -> MetadataSettingsScreen(back, m) },
    SettingsPage(OwnTVIcon.PERSON, R.string.settings_open_subtitles) { back, m -> OpenSubtitlesAccountScreen(back, m) },
    SettingsPage(OwnTVIcon.TEXT_SIZE, R.string.settings_saved_subtitles) { back, m -> SavedSubtitlesScreen(back, m) },
    SettingsPage(OwnTVIcon.EPG, R.string.settings_card_epg) { back, _ -> EpgSourcesScreen(back) },
    SettingsPage(OwnTVIcon.PALETTE, R.string.settings_glass_bg_title) { back, m -> GlassBackgroundSettings(back, m) },
    SettingsPage(OwnTVIcon.TEXT_SIZE, R.string.settings_font_customization) { back, m -> FontSettings(back, m) },
    SettingsPage(OwnTVIcon.MENU, R.string.settings_navigation, dialog = true) { back, _ -> NavigationSettings(back) },
    SettingsPage(OwnTVIcon.SPORTS, R.string.sports_title) { back, m -> SportsSettingsScreen(back, m) },
) + VideoGroup.entries.map { group -> SettingsPage(group.icon, group.titleRes) { back, m -> VideoSettingsPage(group.titleRes, group.parts, back, m) } } +
    SettingsPage(OwnTVIcon.NETWORK, R.string.settings_proxy) { back, m -> ProxySettingsScreen(back, m) } +
    SettingsPage(OwnTVIcon.EPG, R.string.common_nav_guide) { back, m ->
        VideoSettingsPage(R.string.common_nav_guide, listOf(R.string.common_nav_guide to listOf(GUIDE)), back, m) { CatchupSourceRows(it) }
    } +
    SettingsPage(OwnTVIcon.DOWNLOADS, R.string.common_nav_downloads) { back, m ->
        VideoSettingsPage(R.string.common_nav_downloads, listOf(R.string.common_nav_downloads to listOf(DOWNLOADS)), back, m)
    } +
    SettingsPage(OwnTVIcon.PERSON, R.string.profiles_title) { back, m ->
        val count = profileCount()
        // The profiles page is built here instead of in its own screen. profileCount feeds both
        // the plural subtitle and its count argument.
        StageFullPage(
            listOf(stringResource(R.string.common_nav_settings)), stringResource(R.string.profiles_title),
            pluralStringResource(R.plurals.settings_profile_count, count, count), back, m,
        ) { ProfileSettingsRows() }
    } +
    SettingsPage(OwnTVIcon.CH_NAV, R.string.settings_ch_nav_title) { back, m -> ChNavSettingsScreen(back, m) } +
    SettingsPage(OwnTVIcon.PANEL_WIDTH, R.string.settings_panel_width) { back, m ->
        VideoSettingsPage(R.string.settings_panel_width, listOf(R.string.common_nav_movies to listOf(PANELS)), back, m)
    }

/** The navigation layout popup over the settings store; a hidden section is kept by its name. */
@Composable
private fun NavigationSettings(onDismiss: () -> Unit) {
    val settings = koinViewModel<SettingsViewModel>().settings
    val style by settings.navStyle.collectAsStateWithLifecycle(SettingsRepository.NavStyle.FLOATING)
    val size by settings.navSize.collectAsStateWithLifecycle(SettingsRepository.NavSize.NORMAL)
    val length by settings.navLength.collectAsStateWithLifecycle(SettingsRepository.NavLength.FIT)
    // Widen has no stored default here, so it is null until the store emits.
    val widen by settings.navWiden.collectAsStateWithLifecycle(null)
    val hideAfterMs by settings.navHideAfterMs.collectAsStateWithLifecycle(NavHideAfter.DEFAULT_MS)
    val menuMode by settings.navMenuMode.collectAsStateWithLifecycle(SettingsRepository.NavMenuMode.DYNAMIC)
    val hidden by settings.navMenuHidden.collectAsStateWithLifecycle(emptySet())
    val scope = rememberCoroutineScope()
    // Every write runs in this composable's scope, which is cancelled when the popup leaves
    // composition.
    fun set(edit: suspend () -> Unit) { scope.launch { edit() } }
    // Hidden sections are stored as a set of names. A stored name that matches no MainSection is
    // left out of hiddenSections, but it stays in the set that onSectionHidden edits. Example:
    // with {"LIVE"}, hiding MOVIES writes {"LIVE","MOVIES"}, and showing LIVE afterwards writes
    // {"MOVIES"}.
    NavigationSettingsPopup(
        style = style, onStyle = { set { settings.setNavStyle(it) } },
        size = size, onSize = { set { settings.setNavSize(it) } },
        length = length, onLength = { set { settings.setNavLength(it) } },
        widen = widen, onWiden = { set { settings.setNavWiden(it) } },
        hideAfterMs = hideAfterMs, onHideAfterMs = { set { settings.setNavHideAfterMs(it) } },
        menuMode = menuMode, onMenuMode = { set { settings.setNavMenuMode(it) } },
        hiddenSections = MainSection.entries.filter { it.name in hidden }.toSet(),
        onSectionHidden = { section, off -> set { settings.setNavMenuHidden(if (off) hidden + section.name else hidden - section.name) } },
        onDismiss = onDismiss,
    )
}

/** The fonts page over the settings store; a family is named by its words ("Plus Jakarta Sans"). */
@Composable
private fun FontSettings(onBack: () -> Unit, modifier: Modifier) {
    val settings = koinViewModel<SettingsViewModel>().settings
    val current by settings.fontCustomization.collectAsStateWithLifecycle(FontCustomization())
    val scope = rememberCoroutineScope()
    // The label comes from the enum name: PLUS_JAKARTA_SANS is lowercased, split on underscores
    // and capitalised word by word into "Plus Jakarta Sans".
    FontSettingsScreen(
        current = current,
        onSet = { scope.launch { settings.setFontCustomization(it) } },
        familyLabel = { family -> family.name.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) } },
        onBack = onBack,
        modifier = modifier,
    )
}

/** The background and glass page over the settings, with the picture chooser the profiles share. */
@Composable
private fun GlassBackgroundSettings(onBack: () -> Unit, modifier: Modifier) {
    val vm = koinViewModel<SettingsViewModel>()
    val settings = vm.settings
    val background by settings.background.collectAsStateWithLifecycle(BackgroundConfig())
    val glass by settings.glass.collectAsStateWithLifecycle(GlassConfig())
    val scope = rememberCoroutineScope()
    // The "background" folder under the app's files directory, where the apply and import helpers
    // keep pictures.
    val pictures = File(LocalContext.current.filesDir, "background")
    var choosing by remember { mutableStateOf(false) }
    fun set(edit: suspend () -> Unit) { scope.launch { edit() } }
    // Glass alpha is a fraction shown as a rounded percent, so 0.42 shows as 42. The glass toggle
    // writes scope 0 when glass is on and GLASS_SCOPE_ALL when it is off. Reset passes 50 to
    // resetGlassAndBackground.
    GlassBackgroundPage(
        background = background,
        glassOn = glass.enabled,
        alphaPercent = (glass.alpha * 100).roundToInt(),
        onSetStyle = { set { settings.setBackgroundStyle(it) } },
        onOpenPicture = { choosing = true },
        onSetLook = { set { settings.setPictureLook(it) } },
        onSetDim = { set { settings.setBackgroundDim(it) } },
        onSetBlur = { set { settings.setBackgroundBlur(it) } },
        onSetAccentLight = { set { settings.setBackgroundAccentLight(it) } },
        onToggleGlass = { set { settings.setGlassScopeBitmask(if (glass.enabled) 0 else SettingsRepository.GLASS_SCOPE_ALL) } },
        onSetAlpha = { set { settings.setGlassAlphaPercent(it) } },
        onReset = { set { settings.resetGlassAndBackground(50) } },
        onBack = onBack,
        modifier = modifier,
    )
    if (choosing) {
        // Every chooser action closes the chooser first, then launches its write. Clearing
        // switches the style back to STAGE instead of removing the stored path. hasImage depends
        // only on imagePath being non-blank.
        ProfilePictureChooser(
            hasImage = background.imagePath.isNotBlank(),
            onPicked = { file -> choosing = false; set { applyGlassBackground(vm, file, pictures) } },
            onClear = { choosing = false; set { settings.setBackgroundStyle(BackgroundStyle.STAGE) } },
            onDismiss = { choosing = false },
            onReceived = { file -> choosing = false; set { importBackgroundPicture(vm, file, pictures) } },
        )
    }
}

/**
 * The appearance rows that change in place: the theme (light, dark or the device's), the accent
 * through its popup, and the display size (the interface zoom of the display-size step).
 */
@Composable
private fun AppearanceRows() {
    val settings = koinViewModel<SettingsViewModel>().settings
    val display = koinViewModel<DisplaySizeViewModel>()
    val mode by settings.themeMode.collectAsStateWithLifecycle(ThemeMode.DARK)
    val accent by settings.accent.collectAsStateWithLifecycle(AccentColor.PETROL)
    val zoom by display.zoomPercent.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var picking by remember { mutableStateOf(false) }
    val modes = ThemeMode.entries
    // Steps through ThemeMode.entries and wraps with mod, which never goes negative. With three
    // modes, index 2 plus 1 gives 0, and index 0 minus 1 gives 2.
    fun stepMode(step: Int) = scope.launch { settings.setThemeMode(modes[(mode.ordinal + step).mod(modes.size)]) }
    val themeTitle = stringResource(R.string.settings_theme)
    // The selected index is mode.ordinal, so these labels must stay in ThemeMode's declaration
    // order.
    val themeValue = SettingValue.Segmented(
        listOf(stringResource(R.string.settings_theme_dark), stringResource(R.string.settings_theme_light), stringResource(R.string.settings_theme_system)),
        mode.ordinal,
    )
    StageSettingRow(
        OwnTVIcon.THEME, themeTitle, value = themeValue, onClick = { stepMode(1) },
        help = settingHelp("theme", themeTitle, null, themeValue), onAdjust = { stepMode(it) },
    )
    val accentWords = settingWords("accent", stringResource(R.string.settings_accent), null)
    StageSettingRow(
        OwnTVIcon.PALETTE, accentWords.title, accentWords.line, SettingValue.Choice(stringResource(accent.labelRes)),
        onClick = { picking = true }, help = settingHelp("accent", accentWords.title, null, null),
    )
    val zoomTitle = stringResource(R.string.setup_step_display)
    val zoomValue = SettingValue.Stepper(stringResource(R.string.common_percent, zoom))
    // OK cycles the zoom: it adds ZOOM_STEP until zoom reaches UiZoom.MAX, then jumps back to
    // UiZoom.MIN. ◀ ▶ adds the step count times ZOOM_STEP, so one press of ◀ moves 5 points down.
    // This row writes through DisplaySizeViewModel, not the settings store.
    StageSettingRow(
        OwnTVIcon.ZOOM, zoomTitle, value = zoomValue,
        onClick = { display.setZoomPercent(if (zoom >= UiZoom.MAX) UiZoom.MIN else zoom + ZOOM_STEP) },
        help = settingHelp("ui_zoom", zoomTitle, null, zoomValue), onAdjust = { display.setZoomPercent(zoom + it * ZOOM_STEP) },
    )
    // The remaining appearance rows come from the shared video-settings row set, with the app icon
    // row after them.
    VideoSettingRows(APPEARANCE)
    // Choosing an accent launches its write. Only the dismiss callback clears picking.
    if (picking) AccentPopup(accent, { scope.launch { settings.setAccent(it) } }, { picking = false })
    AppIconRow()
}

/** The launcher icon, from its popup; once the restart is confirmed the app opens again under the new icon. */
@Composable
private fun AppIconRow() {
    val vm = koinViewModel<SettingsViewModel>()
    val context = LocalContext.current
    // The applied icon is read once and remembered, so this row keeps showing it until the app
    // restarts.
    val current = remember { AppIconSwitcher.applied(context) }
    var picking by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf<AppIcon?>(null) }
    val title = stringResource(R.string.settings_line_app_icon)
    val value = SettingValue.Choice(stringResource(current.label))
    StageSettingRow(OwnTVIcon.IMAGE, title, value = value, onClick = { picking = true }, help = settingHelp("app_icon", title, null, value))
    if (picking) {
        // Options are keyed by enum name, and onSelect maps the key back with valueOf. Picking the
        // icon already applied sets chosen to null, so no restart prompt appears.
        PickerDialog(
            title, AppIcon.entries.map { it.name to stringResource(it.label) }, current.name,
            onSelect = { picking = false; chosen = AppIcon.valueOf(it).takeIf { icon -> icon != current } }, onDismiss = { picking = false },
        )
    }
    // The restart prompt shows while chosen holds a different icon. Confirming clears chosen, then
    // passes the icon to SetAppIconReference built with this view model.
    chosen?.let { icon ->
        ConfirmDialog(
            stringResource(R.string.app_icon_restart_title), stringResource(R.string.app_icon_restart_message),
            onConfirm = { chosen = null; SetAppIconReference(vm)(icon) }, onDismiss = { chosen = null },
            confirmTextRes = R.string.app_icon_restart_now,
        )
    }
}

/** Percent points one press of the display-size row moves the interface zoom. */
private const val ZOOM_STEP = 5

/**
 * The settings hub: a row per settings page; OK opens it, and back from it returns here. A [start]
 * group opens that page straight away.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier, start: SettingsStart = SettingsStart()) {
    // Keyed by start, so a new start request replaces the saved choice. A start group outside
    // settingsPages' indices is ignored and the hub shows instead.
    var open by rememberSaveable(start) { mutableStateOf(start.group?.takeIf { it in settingsPages.indices }) }
    // Back from a page puts focus on the row that opened it.
    val backTo = rememberDialogFocusRestore(open != null)
    // One requester per page, at the same index as settingsPages, so focus can return to the exact
    // row that opened a page.
    val rowFocus = remember { settingsPages.map { FocusRequester() } }
    // For a full page the function returns here and the hub is not composed. For a dialog page it
    // falls through, and the hub stays composed under the dialog.
    open?.let { page ->
        val back = { open = null }
        settingsPages[page].content(back, modifier)
        if (!settingsPages[page].dialog) return
    }
    StageFullPage(
        breadcrumb = emptyList(),
        title = stringResource(R.string.common_nav_settings),
        subtitle = null,
        onBack = onBack,
        modifier = modifier,
    ) {
        settingsPages.forEachIndexed { i, page ->
            if (page.titleRes == R.string.settings_glass_bg_title) AppearanceRows()
            // Records this row's requester for focus restore before opening, so back from the page
            // lands on this row.
            StageSettingRow(
                icon = page.icon,
                title = stringResource(page.titleRes),
                value = SettingValue.Opens(null),
                onClick = { backTo.value = rowFocus[i]; open = i },
                modifier = Modifier.focusRequester(rowFocus[i]),
            )
        }
    }
}
