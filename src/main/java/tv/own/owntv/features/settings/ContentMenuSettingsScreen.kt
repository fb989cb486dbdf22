/*
 * Builds the settings page for reordering each content menu's actions, and the editor that changes
 * one menu's order. Each menu row subscribes to its saved order from SettingsViewModel.menuOrder.
 * It passes the catalogue keys and that order to applyMenuOrder, and shows the resulting labels as
 * a numbered preview. Clicking a row sets openMenu, which composes ArrangeMenuOverlay. The overlay
 * reads the saved order once, edits a local key list with a pick-and-move D-pad mode, and hands
 * the list to onSave. onSave calls setMenuOrder and clears openMenu. The Reset row writes an empty
 * order for every menu.
 */
package tv.own.owntv.features.settings

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.core.menu.applyMenuOrder
import tv.own.owntv.core.menu.catalogue
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Settings subpage that lets the user reorder the actions of each
 * content menu.
 *
 * One Stage-chrome row per menu; OK opens an arrange-then-save editor
 * for that menu, and the Reset row clears every saved order.
 */
@Composable
fun ContentMenuSettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val vm = koinViewModel<SettingsViewModel>()
    val scrollState = rememberScrollState()
    // One FocusRequester per ContentMenu entry, remembered once so each row keeps the same
    // requester across recompositions; only the LIVE one is requested.
    val rowFocus = remember { ContentMenu.entries.associateWith { FocusRequester() } }
    // Null means no editor is open; a menu value composes ArrangeMenuOverlay for that menu until
    // Save or Cancel sets it back to null.
    var openMenu by remember { mutableStateOf<ContentMenu?>(null) }

    // Initial focus lands on the LIVE row; runCatching absorbs the exception requestFocus throws
    // if the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { rowFocus.getValue(ContentMenu.LIVE).requestFocus() } }

    // The same description is the help body for every menu row and for the Reset row.
    val about = stringResource(tv.own.owntv.R.string.settings_content_menus_description)
    // The subtitle passes ContentMenu.entries.size twice, once to choose the plural form and once
    // as the format argument, so four menus give the "4" form.
    StageFullPage(
        breadcrumb = listOf(stringResource(tv.own.owntv.R.string.settings_group_layout)),
        title = stringResource(tv.own.owntv.R.string.settings_content_menus_title),
        subtitle = pluralStringResource(
            tv.own.owntv.R.plurals.settings_setting_count,
            ContentMenu.entries.size,
            ContentMenu.entries.size,
        ),
        onBack = onBack,
        modifier = modifier,
        scrollState = scrollState,
    ) {
        for (menu in ContentMenu.entries) {
            // remember(menu) keeps one flow per menu so recomposition does not resubscribe; until
            // the first emission the order is empty, so the row briefly reads as default.
            val order by remember(menu) { vm.menuOrder(menu) }
                .collectAsStateWithLifecycle(initialValue = emptyList<String>())
            val refs = catalogue(menu)
            // Catalogue keys are ordered against the saved order, then mapped to label resources;
            // any key with no catalogue entry is dropped by mapNotNull instead of failing.
            val shown = applyMenuOrder(refs.map { it.key }, order) { it }
                .mapNotNull { key -> refs.firstOrNull { it.key == key }?.labelRes }
            val title = menuTitle(menu)
            // An empty saved order shows the default subtitle and anything else shows the custom
            // label, so after Reset every row reads default again.
            val value = SettingValue.Opens(
                stringResource(
                    if (order.isEmpty()) tv.own.owntv.R.string.settings_subtitle_default
                    else tv.own.owntv.R.string.settings_live_latency_custom,
                ),
            )
            StageSettingRow(
                icon = menuIcon(menu),
                title = title,
                value = value,
                help = SettingHelp(
                    title = title,
                    body = about,
                    hints = settingHints(value, resettable = false),
                    preview = {
                        Column(
                            modifier = Modifier.padding(top = 16.mpx),
                            verticalArrangement = Arrangement.spacedBy(4.mpx),
                        ) {
                            shown.forEachIndexed { index, label ->
                                Row(
                                    modifier = Modifier.height(36.mpx),
                                    horizontalArrangement = Arrangement.spacedBy(12.mpx),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Preview numbers are 1-based positions in the shown order:
                                    // index 0 prints "1".
                                    Text(
                                        text = (index + 1).toString(),
                                        modifier = Modifier.width(22.mpx),
                                        color = StageColors.Dim,
                                        style = stageText(17, 700),
                                    )
                                    Text(
                                        text = stringResource(label),
                                        color = StageColors.Text,
                                        style = stageText(17, 500),
                                    )
                                }
                            }
                        }
                    },
                ),
                onClick = { openMenu = menu },
                modifier = Modifier.focusRequester(rowFocus.getValue(menu)),
            )
        }
        // Reset has no value and asks for no confirmation; one click writes an empty list for each
        // ContentMenu entry.
        val reset = stringResource(tv.own.owntv.R.string.common_reset)
        StageSettingRow(
            icon = OwnTVIcon.REFRESH,
            title = reset,
            help = SettingHelp(
                title = reset,
                body = about,
                hints = settingHints(null, resettable = false),
            ),
            onClick = {
                ContentMenu.entries.forEach { vm.setMenuOrder(it, emptyList()) }
            },
        )

        // Copying the delegated state into a local gives a smart-castable non-null value that the
        // save and cancel lambdas capture.
        val active = openMenu
        if (active != null) {
            ArrangeMenuOverlay(
                menu = active,
                onSave = { keys ->
                    vm.setMenuOrder(active, keys)
                    openMenu = null
                },
                onCancel = { openMenu = null },
            )
        }
    }
}

/**
 * The arrange-then-save editor for one content menu: move-mode picker
 * (OK picks/drops a row, the held row shows a move marker), Save
 * persists, Cancel discards.
 */
@Composable
private fun ArrangeMenuOverlay(
    menu: ContentMenu,
    onSave: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    val vm = koinViewModel<SettingsViewModel>()
    val refs = catalogue(menu)

    // Saved order, loaded once per menu and merged with the catalogue.
    var keys by remember(menu) { mutableStateOf<List<String>>(emptyList()) }
    LaunchedEffect(menu) {
        // first() takes one snapshot of the saved order, so later emissions from the flow never
        // overwrite edits in progress; keys stay empty until this returns.
        val saved = vm.menuOrder(menu).first()
        keys = applyMenuOrder(refs.map { it.key }, saved) { it }
    }

    // -1 means no row is held; any other value is the index in keys of the row being moved, and it
    // resets when the menu changes.
    var picked by remember(menu) { mutableIntStateOf(-1) }
    val firstFocus = remember { FocusRequester() }
    val pickedFocus = remember { FocusRequester() }
    // Keyed on emptiness, this runs when keys first load; the 60 ms delay gives the rows time to
    // compose before the first row is focused.
    LaunchedEffect(keys.isEmpty()) {
        if (keys.isNotEmpty()) {
            delay(60)
            runCatching { firstFocus.requestFocus() }
        }
    }
    // Every move changes both picked and keys, so this re-runs and pulls focus onto the held row
    // at its new index.
    LaunchedEffect(picked, keys) {
        if (picked >= 0) runCatching { pickedFocus.requestFocus() }
    }

    // Moves the held row by delta places; the held index follows it.
    fun move(delta: Int) {
        // Example: keys [a, b, c], picked 2, delta -1 gives to 1; removeAt(2) returns c and add(1,
        // c) yields [a, c, b], with picked becoming 1. A move past either end is ignored.
        val to = picked + delta
        if (picked >= 0 && to >= 0 && to < keys.size) {
            val list = keys.toMutableList()
            list.add(to, list.removeAt(picked))
            keys = list
            picked = to
        }
    }

    val panel: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .trapAllFocusExit()
                .focusGroup()
                .onPreviewKeyEvent { event ->
                    // While a row is held, D-pad up/down moves it instead of focus.
                    if (picked < 0) return@onPreviewKeyEvent false
                    // Only up and down are captured; other keys fall through, so OK still reaches
                    // the held row and drops it.
                    val delta = when (event.key) {
                        Key.DirectionUp -> -1
                        Key.DirectionDown -> 1
                        else -> return@onPreviewKeyEvent false
                    }
                    // Both KeyDown and KeyUp are consumed so focus never moves while a row is
                    // held, but only KeyDown moves the row; a held key's repeated KeyDowns keep
                    // moving it.
                    if (event.type == KeyEventType.KeyDown) move(delta)
                    true
                },
            verticalArrangement = Arrangement.spacedBy(2.mpx),
        ) {
            Text(
                text = stringResource(tv.own.owntv.R.string.settings_content_menus_hint),
                modifier = Modifier.padding(bottom = 10.mpx),
                color = StageColors.Muted,
                style = stageText(15, 500),
            )
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.mpx),
            ) {
                // refs.first requires every key to have a catalogue entry; it throws
                // NoSuchElementException for a key with no match.
                keys.forEachIndexed { index, key ->
                    val ref = refs.first { it.key == key }
                    ArrangeMenuRow(
                        number = index + 1,
                        label = stringResource(ref.labelRes),
                        picked = picked == index,
                        onPick = { picked = if (picked == index) -1 else index },
                        modifier = when {
                            // At most one row carries each requester: the held row gets
                            // pickedFocus, and row 0 gets firstFocus only when nothing is held.
                            picked == index -> Modifier.focusRequester(pickedFocus)
                            picked < 0 && index == 0 -> Modifier.focusRequester(firstFocus)
                            else -> Modifier
                        },
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.mpx),
                horizontalArrangement = Arrangement.spacedBy(12.mpx, Alignment.End),
            ) {
                // Cancel discards the local keys; nothing is written until Save.
                StageButton(
                    label = stringResource(tv.own.owntv.R.string.common_cancel),
                    onClick = onCancel,
                    height = 52.mpx,
                    fontSize = 18,
                )
                // Save passes the whole current list, even if unchanged, so any save stores an
                // explicit order and the row then reads custom.
                StageButton(
                    label = stringResource(tv.own.owntv.R.string.common_save),
                    onClick = { onSave(keys) },
                    height = 52.mpx,
                    fontSize = 18,
                    primary = true,
                )
            }
        }
    }
    // Rendered in the settings panel when panelEditor takes it; otherwise shown as a popup.
    if (panelEditor(onCancel) { Column { panel() } }) return
    // Fallback used when panelEditor did not take the panel; scroll is off because the key list's
    // own column scrolls.
    StagePopup(
        title = menuTitle(menu),
        onDismiss = onCancel,
        scroll = false,
        content = panel,
    )
}

/**
 * One reorder row. OK picks/drops it; the held row shows a move marker
 * instead of its number.
 */
@Composable
private fun ArrangeMenuRow(
    number: Int,
    label: String,
    picked: Boolean,
    onPick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uptime of the last long press, used to ignore the click that can follow it.
    var longAt by remember { mutableLongStateOf(0L) }
    val a = stageAccent
    StageSurface(
        // A click arriving within 800 ms of a long press is ignored so the
        // long press doesn't pick and immediately drop the row.
        onClick = {
            if (SystemClock.uptimeMillis() - longAt > 800L) onPick()
        },
        onLongClick = {
            longAt = SystemClock.uptimeMillis()
            onPick()
        },
        modifier = modifier.fillMaxWidth().height(50.mpx),
        radius = 14.mpx,
        focus = StageFocus.FX,
        background = if (picked) Modifier.background(
            color = a.accent.copy(alpha = 0.22f),
            shape = RoundedCornerShape(14.mpx),
        ) else Modifier,
    ) { focused ->
        Row(
            modifier = Modifier.padding(horizontal = 14.mpx),
            horizontalArrangement = Arrangement.spacedBy(12.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The held row shows the move marker in the accent colour in place of its 1-based
            // number.
            Text(
                text = if (picked) stringResource(tv.own.owntv.R.string.setup_move_indicator)
                else number.toString(),
                modifier = Modifier.width(26.mpx),
                color = if (picked) a.accent else StageColors.Dim,
                style = stageText(17, 700),
            )
            // The label is bright when the row is held or focused and muted otherwise; long labels
            // are cut to one ellipsised line.
            Text(
                text = label,
                color = if (picked || focused) StageColors.Text else StageColors.Muted,
                style = stageText(18, 600),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * An exhaustive when over ContentMenu, so adding an enum entry fails compilation until a title is
 * given here.
 */
@Composable
private fun menuTitle(menu: ContentMenu): String = stringResource(
    when (menu) {
        ContentMenu.LIVE -> tv.own.owntv.R.string.common_nav_live_tv
        ContentMenu.MOVIE -> tv.own.owntv.R.string.common_nav_movies
        ContentMenu.SERIES -> tv.own.owntv.R.string.common_nav_series
        ContentMenu.EPISODE -> tv.own.owntv.R.string.content_episodes
    },
)

/**
 * Icon for each menu row; EPISODE uses the list-grid icon, and this when is exhaustive too.
 */
private fun menuIcon(menu: ContentMenu): OwnTVIcon = when (menu) {
    ContentMenu.LIVE -> OwnTVIcon.LIVE_TV
    ContentMenu.MOVIE -> OwnTVIcon.MOVIES
    ContentMenu.SERIES -> OwnTVIcon.SERIES
    ContentMenu.EPISODE -> OwnTVIcon.LIST_GRID
}
