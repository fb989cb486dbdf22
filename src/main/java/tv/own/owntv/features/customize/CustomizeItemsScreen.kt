/*
 * Shows the items of the category chosen on the parent customize screen as a paged, focusable
 * list, where each item can be reordered, renamed, hidden or shown, or moved to another category,
 * and a span of items can be handled at once. The parent view model supplies the selected category
 * and section. The items view model is opened with that category, then serves the paged rows and
 * holds the range selection state. Each row's actions call that view model directly, or set a
 * piece of local state that opens one of the dialogs composed after the page. Before a dialog
 * opens, `closeRestore` is set so focus can return to the control that opened it.
 */
package tv.own.owntv.features.customize

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.customize.MoveKind
import tv.own.owntv.core.customize.SpanSelector
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.settings.LocalSettingsPanel
import tv.own.owntv.features.settings.PickerDialog
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.features.settings.StageAction
import tv.own.owntv.features.settings.StageActionColumn
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.TextInputDialog
import tv.own.owntv.ui.components.chNavPaging
import tv.own.owntv.ui.components.jumpLazyListTo
import tv.own.owntv.ui.components.rememberDialogFocusRestore
import tv.own.owntv.ui.components.trapVerticalFocusExit
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.theme.mpx

@Composable
fun CustomizeItemsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The parent view model owns which category is selected and which section is shown, while `vm`
    // below owns the rows and every range selection.
    val parentVm: CustomizeViewModel = koinViewModel()
    val vm: CustomizeItemsViewModel = koinViewModel()
    val sel by parentVm.selectedCategory.collectAsStateWithLifecycle()

    val section by parentVm.section.collectAsStateWithLifecycle()
    val isLive = section == MediaType.LIVE
    val catInfoState by vm.catInfo.collectAsStateWithLifecycle()
    val rangeAnchorKey by vm.rangeAnchorKey.collectAsStateWithLifecycle()
    val rangeMode by vm.rangeMode.collectAsStateWithLifecycle()
    val rangeEndKey by vm.rangeEndKey.collectAsStateWithLifecycle()
    val spanKeys by vm.rangeSelectedKeys.collectAsStateWithLifecycle()
    val filterMode by vm.visibilityFilter.collectAsStateWithLifecycle()

    // `ctx` is read on every recomposition, but the effect below restarts only when `sel` changes,
    // so it uses whatever `ctx` holds at that moment.
    val ctx = parentVm.ctxForItems()
    // Opens the items view model with the category id, the selected row's key, the media type and
    // the source ids. If either the selection or the context is null, the view model is closed
    // instead.
    LaunchedEffect(sel) {
        val row = sel
        if (row != null && ctx != null) {
            vm.open(
                CustomizeItemsViewModel.CatInfo(
                    ctx.categoryId,
                    row.key,
                    ctx.mediaType,
                    ctx.sourceIds,
                ),
            )
        } else {
            vm.close()
        }
    }

    // Nothing below composes without a selection: no paging collection, no list and no dialogs.
    // The effect above still runs, so the view model gets closed.
    if (sel == null) return

    val items = vm.items.collectAsLazyPagingItems()
    val settingsVm: SettingsViewModel = koinViewModel()
    // These channel-navigation settings are passed straight to `chNavPaging` on the list.
    val chNavEnabled by settingsVm.chNavEnabled.collectAsStateWithLifecycle()
    val chNavUpSkip by settingsVm.chNavUpSkip.collectAsStateWithLifecycle()
    val chNavDownSkip by settingsVm.chNavDownSkip.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Tells `chNavPaging`, which reads it through a lambda, whether the list currently holds
    // focus.
    var pagerPaneFocused by remember { mutableStateOf(false) }
    // Index of the row that last took focus. It is the current position for `chNavPaging`, it
    // selects the row whose highlight is kept, and it decides where focus lands when the list
    // shrinks.
    var paginationFocusIndex by remember { mutableIntStateOf(0) }
    var renameItem by remember { mutableStateOf<CustomizeItemRow?>(null) }
    var showFilterPicker by remember { mutableStateOf(false) }
    var catRangeEnd by remember { mutableStateOf<CustomizeItemRow?>(null) }
    var moveItemRow by remember { mutableStateOf<CustomizeItemRow?>(null) }
    var creatingCategory by remember { mutableStateOf(false) }
    // Attached to the filter button, together with `filterButtonFocus`. It is the fallback target
    // when the list is empty and the Up target from the first row.
    val firstFocus = remember { FocusRequester() }
    val filterButtonFocus = remember { FocusRequester() }
    val bulkItemButtonFocus = remember { FocusRequester() }
    val autoBulkButtonFocus = remember { FocusRequester() }
    // Row requesters keyed by row key, added by `getOrPut` as rows compose. A row that has not
    // composed has no entry, so every lookup here is null-checked and its focus request is
    // skipped.
    val rowFocusers = remember { mutableMapOf<String, FocusRequester>() }
    // One requester shared by all rows. It marks the action column shown in the help preview of
    // the focused row.
    val actionsFocus = remember { FocusRequester() }
    // Where focus goes back once any of the dialogs closes.
    var closeRestore by rememberDialogFocusRestore(
        showFilterPicker || renameItem != null || catRangeEnd != null ||
            moveItemRow != null || creatingCategory,
    )
    // Stays true until the first load with items has placed focus. An empty first load leaves it
    // true, so a later non-empty load still lands on row 0.
    var firstLand by remember { mutableStateOf(true) }

    // Back first leaves a pending range selection, then the page.
    BackHandler {
        if (rangeAnchorKey != null) vm.cancelRange() else onBack()
    }

    // Runs whenever the item count changes, with three cases. On the first non-empty load, focus
    // goes to row 0. On an empty first load, it goes to the filter button. Later, if the
    // remembered index is past the end (focus at 9 and a filter leaves 5 rows), focus moves to the
    // new last row (index 4), or to the filter button if none remain. The 60 ms delay gives rows
    // time to compose and attach their requesters, and `runCatching` absorbs a request made before
    // that happens.
    LaunchedEffect(items.itemCount) {
        if (firstLand && items.itemCount > 0) {
            firstLand = false
            delay(60)
            items[0]?.let { r -> rowFocusers[r.key]?.let { runCatching { it.requestFocus() } } }
        } else if (firstLand && items.itemCount == 0) {
            delay(60)
            runCatching { firstFocus.requestFocus() }
        } else if (!firstLand && paginationFocusIndex >= items.itemCount) {
            delay(60)
            if (items.itemCount == 0) {
                runCatching { firstFocus.requestFocus() }
            } else {
                items[items.itemCount - 1]?.let { r -> rowFocusers[r.key]?.let { runCatching { it.requestFocus() } } }
            }
        }
    }

    // Every section other than live and movie uses the series text. It is passed to each row as
    // the help description.
    val description = when (section) {
        MediaType.LIVE -> stringResource(R.string.settings_customize_channels_description)
        MediaType.MOVIE -> stringResource(R.string.settings_customize_movies_description)
        else -> stringResource(R.string.settings_customize_series_description)
    }

    // `sel` is non-null here because of the early return above.
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_customize_title)),
        title = sel!!.displayName,
        subtitle = "",
        onBack = onBack,
        modifier = modifier,
        tools = {
            if (!isLive) {
                // Bulk rename tools appear only outside live sections. The flag passed to
                // `bulkRenameAll` is false for the plain tool and true for the auto-cleanup tool.
                // `closeRestore` is set first so the bulk flow can send focus back to the tool
                // that started it.
                StageTool(
                    label = stringResource(R.string.settings_customize_rename_items),
                    onClick = {
                        closeRestore = bulkItemButtonFocus
                        vm.bulkRenameAll(false)
                    },
                    modifier = Modifier.focusRequester(bulkItemButtonFocus),
                    icon = OwnTVIcon.PENCIL,
                    compact = true,
                )
                StageTool(
                    label = stringResource(R.string.settings_bulk_rename_auto_cleanup),
                    onClick = {
                        closeRestore = autoBulkButtonFocus
                        vm.bulkRenameAll(true)
                    },
                    modifier = Modifier.focusRequester(autoBulkButtonFocus),
                    icon = OwnTVIcon.SPARKLE,
                    compact = true,
                )
            }
            Spacer(Modifier.weight(1f))
            StageTool(
                label = stringResource(
                    R.string.settings_customize_filter_button,
                    stringResource(
                        when (filterMode) {
                            // The filter label embeds the name of the active mode, for example a
                            // label that includes "Hidden" when only hidden items are listed.
                            CustomizeVisibilityFilter.ALL -> R.string.settings_customize_filter_all
                            CustomizeVisibilityFilter.VISIBLE -> R.string.settings_customize_filter_visible
                            CustomizeVisibilityFilter.HIDDEN -> R.string.settings_customize_filter_hidden
                        },
                    ),
                ),
                onClick = {
                    closeRestore = filterButtonFocus
                    showFilterPicker = true
                },
                modifier = Modifier.focusRequester(filterButtonFocus).focusRequester(firstFocus),
                icon = OwnTVIcon.EYE_OFF,
                compact = true,
            )
        },
        content = { pos ->
            val pagePanel = LocalSettingsPanel.current
            val onBrowse = !firstLand && items.itemCount == 0
            LaunchedEffect(onBrowse, pagePanel) {
                // An emptied list leaves nothing for the side panel to describe.
                if (onBrowse) pagePanel?.clear()
            }
            Column(modifier = pos) {
                // A banner appears while a range is pending. Hide and rename modes show their own
                // start prompt. Move mode shows its start prompt until an end key exists, and then
                // shows the count of selected keys. Activating the banner cancels the range.
                if (rangeAnchorKey != null) {
                    StageSettingRow(
                        icon = OwnTVIcon.LAYERS,
                        title = when {
                            rangeMode == SpanSelector.Mode.HIDE ->
                                stringResource(R.string.settings_customize_range_hide_start)
                            rangeMode == SpanSelector.Mode.RENAME ->
                                stringResource(R.string.settings_customize_range_rename_start)
                            rangeEndKey == null -> stringResource(R.string.settings_customize_range_move_start)
                            else -> pluralStringResource(
                                R.plurals.settings_customize_move_items_selected,
                                spanKeys.size, spanKeys.size,
                            )
                        },
                        line = null,
                        value = SettingValue.Action(stringResource(R.string.common_cancel)),
                        onClick = { vm.cancelRange() },
                        inRange = true,
                    )
                    Spacer(Modifier.height(6.mpx))
                }
                // The list keeps vertical focus inside itself and records whether it holds focus.
                // `chNavPaging` reads its inputs through lambdas at key time: enabled, skip sizes,
                // focus state, last index (`itemCount - 1`), the current index, and a jump that
                // scrolls to index `i` and then focuses that row.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(6.mpx),
                    contentPadding = PaddingValues(bottom = 40.mpx),
                    state = listState,
                    modifier = Modifier.fillMaxSize().trapVerticalFocusExit().onFocusChanged { pagerPaneFocused = it.hasFocus }
                        .chNavPaging(
                            chNavEnabled,
                            chNavUpSkip,
                            chNavDownSkip,
                            { pagerPaneFocused },
                            { items.itemCount - 1 },
                            { paginationFocusIndex },
                            { i ->
                                jumpLazyListTo(
                                    scope,
                                    listState,
                                    i,
                                ) {
                                    // Runs after the jump has scrolled, so row `i` has normally
                                    // composed and registered its requester.
                                    items[i]?.let { r -> rowFocusers[r.key]?.let { runCatching { it.requestFocus() } } }
                                }
                            },
                        ),
                ) {
                    // Keying by `row.key` keeps each row's remembered requester and state with the
                    // item when moves reorder the list.
                    items(
                        count = items.itemCount,
                        key = items.itemKey { it.key },
                        contentType = items.itemContentType(),
                    ) { index ->
                        val row = items[index] ?: return@items

                        // The range flags combine a pending anchor with the mode, so at most one
                        // of move, rename or hide is active for any row.
                        val rangeMoving = rangeAnchorKey != null && rangeMode == SpanSelector.Mode.MOVE
                        val rangeRenaming = rangeAnchorKey != null && rangeMode == SpanSelector.Mode.RENAME
                        // A row counts as inside the span when it is in the selected keys or is
                        // the row open in the rename dialog, so the item being renamed stays
                        // marked.
                        val inRenameSpan = row.key in spanKeys || renameItem?.key == row.key
                        val rangeHiding = rangeAnchorKey != null && rangeMode == SpanSelector.Mode.HIDE

                        // Keyed on the row key, so the requester stored in `rowFocusers` is reused
                        // after the row scrolls out and back.
                        val rowFocusRequester = remember(row.key) { rowFocusers.getOrPut(row.key) { FocusRequester() } }
                        ItemRow(
                            row = row,
                            about = description,
                            isLive = isLive,
                            inRangeMode = rangeHiding,
                            inRenameRange = rangeRenaming,
                            isInSpan = inRenameSpan,
                            focusRequester = rowFocusRequester,
                            upFocusRequester = if (index == 0) firstFocus else null,
                            actionsFocus = actionsFocus,
                            keepPanel = index == paginationFocusIndex,
                            onRowFocused = { paginationFocusIndex = index },
                            onMoveUp = {
                                if (rangeMoving) {
                                    vm.moveRange(
                                        row,
                                        MoveKind.UP,
                                    )
                                } else {
                                    vm.move(
                                        row,
                                        true,
                                    )
                                }
                            },
                            onMoveDown = {
                                if (rangeMoving) {
                                    vm.moveRange(
                                        row,
                                        MoveKind.DOWN,
                                    )
                                } else {
                                    vm.move(
                                        row,
                                        false,
                                    )
                                }
                            },
                            onMoveTop = {
                                if (rangeMoving) {
                                    vm.moveRange(
                                        row,
                                        MoveKind.TOP,
                                    )
                                } else {
                                    // Outside a move range, top and bottom send the single row to
                                    // the list's first or last place.
                                    vm.moveToEdge(
                                        row,
                                        true,
                                    )
                                }
                            },
                            onMoveBottom = {
                                if (rangeMoving) {
                                    vm.moveRange(
                                        row,
                                        MoveKind.BOTTOM,
                                    )
                                } else {
                                    vm.moveToEdge(
                                        row,
                                        false,
                                    )
                                }
                            },
                            onMoveLongPress = {
                                closeRestore = rowFocusers[row.key]
                                vm.beginMoveRange(row)
                            },
                            onRename = {
                                closeRestore = rowFocusers[row.key]
                                renameItem = row
                            },
                            onRenameLongPress = {
                                closeRestore = rowFocusers[row.key]
                                vm.beginRenameRange(row)
                            },
                            onPickRenameEnd = {
                                if (row.key == rangeAnchorKey) {
                                    vm.cancelRange()
                                } else {
                                    closeRestore = rowFocusers[row.key]
                                    val toast = vm.finishRenameRange(row)
                                    if (toast == null) renameItem = row
                                }
                            },
                            onMove = {
                                closeRestore = rowFocusers[row.key]
                                moveItemRow = row
                            },
                            onRemoveFromCategory = if (catInfoState?.isCustom ==
                                true
                            ) {
                                { vm.removeFromCategory(row) }
                            } else {
                                null
                            },
                            onToggleHidden = {
                                vm.setItemHidden(
                                    row,
                                    !row.hidden,
                                )
                            },
                            onHideLongPress = {
                                closeRestore = rowFocusers[row.key]
                                vm.beginRange(row)
                            },
                            onPickRangeEnd = {
                                if (row.key == rangeAnchorKey) {
                                    vm.cancelRange()
                                } else {
                                    closeRestore = rowFocusers[row.key]
                                    catRangeEnd = row
                                }
                            },
                        )
                    }
                }
            }
        },
        scrollable = false,
        centered = false,
    )

    // Options are keyed by enum name, and the chosen name is mapped back to an enum. A name with
    // no match leaves the filter unchanged. The list scrolls back to the top and the picker closes
    // either way.
    if (showFilterPicker) {
        PickerDialog(
            title = stringResource(R.string.settings_customize_filter_title),
            options = listOf(
                CustomizeVisibilityFilter.ALL.name to stringResource(R.string.settings_customize_filter_all),
                CustomizeVisibilityFilter.VISIBLE.name to stringResource(R.string.settings_customize_filter_visible),
                CustomizeVisibilityFilter.HIDDEN.name to stringResource(R.string.settings_customize_filter_hidden),
            ),
            selected = filterMode.name,
            onSelect = { value ->
                CustomizeVisibilityFilter.entries.find { it.name == value }?.let { vm.setVisibilityFilter(it) }
                scope.launch { listState.scrollToItem(0) }
                showFilterPicker = false
            },
            onDismiss = { showFilterPicker = false },
        )
    }

    // A blank name is passed on as null.
    val toRename = renameItem
    if (toRename != null) {
        TextInputDialog(
            title = stringResource(R.string.content_rename_channel),
            initial = toRename.displayName,
            hint = stringResource(R.string.settings_customize_rename_item_hint, toRename.originalName),
            onConfirm = { name ->
                vm.renameItem(toRename, name.ifBlank { null })
                renameItem = null
            },
            onDismiss = { renameItem = null },
        )
    }

    // The dialog counts the keys from the anchor to `end`, or shows 0 when that span is null. Hide
    // and show apply the span before clearing `end`. Dismiss cancels the whole range as well.
    catRangeEnd?.let { end ->
        val spanCount = vm.keysInRange(end)?.size ?: 0
        ItemsRangeHideDialog(
            count = spanCount,
            onHide = { vm.applyRange(end, true) ; catRangeEnd = null },
            onShow = { vm.applyRange(end, false) ; catRangeEnd = null },
            onDismiss = { vm.cancelRange() ; catRangeEnd = null },
        )
    }

    // Always composed, so the bulk rename flow decides for itself when to show. It gets the focus
    // target set by whichever tool started it.
    BulkRenameFlow(
        vm.bulk,
        closeRestore,
    )

    // Categories offered as destinations in the move dialog.
    val catNames by vm.moveTargets.collectAsStateWithLifecycle()
    // While a category is being created, its dialog takes the place of the move dialog.
    // `moveItemRow` stays set, so the move dialog for the same row returns after creating or
    // cancelling.
    if (creatingCategory) {
        TextInputDialog(
            title = stringResource(R.string.settings_customize_new_category_title),
            hint = stringResource(R.string.settings_customize_new_category_description),
            confirmLabel = stringResource(R.string.common_create),
            onConfirm = { name ->
                vm.createCustomCategory(name)
                creatingCategory = false
            },
            onDismiss = { creatingCategory = false },
            allowBlank = false,
        )
    } else {
        // After the move, the dialog closes. The title falls back to generic text when no
        // selection is present.
        moveItemRow?.let { mRow ->
            MoveToCategoryDialog(
                moveTargets = catNames,
                originName = sel?.displayName ?: stringResource(R.string.settings_customize_this_category),
                onNewCategory = { creatingCategory = true },
                onMove = { targetId, keepInOrigin ->
                    vm.moveTo(mRow, targetId, keepInOrigin)
                    moveItemRow = null
                },
                onDismiss = { moveItemRow = null },
            )
        }
    }
}

/**
 * Confirms a hide or show across a span of `count` items. Focus starts on Hide. Back, Cancel and
 * outside dismissal all call `onDismiss`, which the caller uses to cancel the range.
 */
@Composable
private fun ItemsRangeHideDialog(count: Int, onHide: () -> Unit, onShow: () -> Unit, onDismiss: () -> Unit) {
    val hideFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { hideFocus.requestFocus() } }
    BackHandler { onDismiss() }
    StagePopup(
        onDismiss = onDismiss,
        title = stringResource(R.string.settings_customize_hide_show_items),
        body = pluralStringResource(R.plurals.settings_customize_selected_items, count, count),
        width = 864.mpx,
        buttons = {
            StagePopupButton(stringResource(R.string.common_cancel), onDismiss, primary = false)
            StagePopupButton(stringResource(R.string.common_show), onShow, primary = false)
            StagePopupButton(stringResource(R.string.common_hide), onHide, modifier = Modifier.focusRequester(hideFocus))
        },
    )
}

/**
 * Builds one item row for the list. It composes the metadata line and the list of actions, and
 * exposes those actions in the row's help preview. Pressing OK on the row moves focus into that
 * action column.
 */
@Composable
private fun ItemRow(
    row: CustomizeItemRow,
    about: String,
    isLive: Boolean,
    inRangeMode: Boolean,
    inRenameRange: Boolean,
    isInSpan: Boolean,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    actionsFocus: FocusRequester,
    keepPanel: Boolean,
    onRowFocused: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onMoveTop: () -> Unit,
    onMoveBottom: () -> Unit,
    onMoveLongPress: () -> Unit,
    onRename: () -> Unit,
    onRenameLongPress: () -> Unit,
    onPickRenameEnd: () -> Unit,
    onMove: () -> Unit,
    onRemoveFromCategory: (() -> Unit)?,
    onToggleHidden: () -> Unit,
    onHideLongPress: () -> Unit,
    onPickRangeEnd: () -> Unit,
) {
    // Example: a hidden, renamed row gets the hidden label and the "was" text with the original
    // name, joined by the separator. A row that is neither gets an empty string, which `ifBlank`
    // below turns into no line.
    val hiddenSuffix = if (row.hidden) stringResource(R.string.settings_customize_hidden) else null
    val originalSuffix = if (row.renamed) stringResource(R.string.settings_customize_item_was, row.originalName) else null
    val metadata = listOfNotNull(hiddenSuffix, originalSuffix)
        .joinToString(stringResource(R.string.settings_customize_metadata_separator))

    // `listOfNotNull` drops the rename action outside live sections and the remove action when no
    // callback is given. All four move buttons share one long press, which starts a move range.
    val actions = listOfNotNull(
        StageAction(OwnTVIcon.PAGE_TOWARD_FIRST, stringResource(R.string.settings_customize_move_top), onMoveTop, onLongClick = onMoveLongPress),
        StageAction(OwnTVIcon.CHEVRON_UP, stringResource(R.string.settings_row_menu_move_up), onMoveUp, onLongClick = onMoveLongPress),
        StageAction(OwnTVIcon.CHEVRON_DOWN, stringResource(R.string.settings_row_menu_move_down), onMoveDown, onLongClick = onMoveLongPress),
        StageAction(OwnTVIcon.PAGE_TOWARD_LAST, stringResource(R.string.settings_customize_move_bottom), onMoveBottom, onLongClick = onMoveLongPress),
        if (isLive) {
            // While a rename range is pending, the pencil picks this row as the range's end
            // instead of opening a single rename.
            StageAction(OwnTVIcon.PENCIL, stringResource(R.string.settings_customize_rename),
                onClick = { if (inRenameRange) onPickRenameEnd() else onRename() },
                onLongClick = onRenameLongPress)
        } else null,
        StageAction(OwnTVIcon.FOLDER, stringResource(R.string.settings_customize_move_to), onMove),
        if (onRemoveFromCategory != null)
            StageAction(OwnTVIcon.CLOSE, stringResource(R.string.content_remove_from_category), onRemoveFromCategory)
        else null,
        StageAction(
            OwnTVIcon.EYE_OFF,
            stringResource(if (row.hidden) R.string.common_show else R.string.common_hide),
            onClick = { if (inRangeMode) onPickRangeEnd() else onToggleHidden() },
            onLongClick = onHideLongPress,
        ),
    )

    StageSettingRow(
        icon = if (isLive) OwnTVIcon.LIVE_TV else OwnTVIcon.MOVIES,
        title = row.displayName,
        line = metadata.ifBlank { null },
        value = if (row.hidden) {
            SettingValue.Custom {
                BasicText(stringResource(R.string.settings_customize_hidden))
            }
        } else {
            null
        },
        onClick = { runCatching { actionsFocus.requestFocus() } },
        modifier = Modifier.focusRequester(focusRequester)
            .then(if (upFocusRequester != null) Modifier.upTo(upFocusRequester) else Modifier)
            .focusProperties { right = actionsFocus }
            .onFocusChanged { if (it.isFocused) onRowFocused() },
        help = SettingHelp(
            row.displayName,
            about,
            hints = listOf(
                stringResource(R.string.common_ok) to stringResource(R.string.settings_key_actions),
                stringResource(R.string.common_back) to stringResource(R.string.settings_customize_title),
            ),
            preview = {
                StageActionColumn(actions, focusRequester, actionsFocus)
            },
        ),
        inRange = isInSpan,
        keepHighlight = keepPanel,
    )
}

/** Up from this row goes to [target] (the page's tools), a move the list's hold on Up and Down would cancel. */
private fun Modifier.upTo(target: FocusRequester): Modifier =
    onPreviewKeyEvent { it.key == Key.DirectionUp && it.type == KeyEventType.KeyDown && target.requestFocus(FocusDirection.Enter) }
