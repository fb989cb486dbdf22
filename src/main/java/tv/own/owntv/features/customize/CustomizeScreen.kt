package tv.own.owntv.features.customize

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.customize.MoveKind
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.settings.StageSettingsNote
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.TextInputDialog
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption

/**
 * The customize page of the active profile: the section (live, movies, series), its categories as
 * the sections show them, and per category its actions (open its items, show or hide, rename, move,
 * restore). With a customize PIN the page asks for it first. A picked category opens its items.
 */
@Composable
fun CustomizeScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: CustomizeViewModel = koinViewModel()
    val selected by vm.selectedCategory.collectAsStateWithLifecycle()
    val section by vm.section.collectAsStateWithLifecycle()
    val rows by vm.rows.collectAsStateWithLifecycle()
    val lock by vm.pinLock.collectAsStateWithLifecycle()
    val hideNew by vm.hideNewCategories.collectAsStateWithLifecycle()
    var actionsFor by remember { mutableStateOf<CustomizeCatRow?>(null) }
    var renaming by remember { mutableStateOf<CustomizeCatRow?>(null) }
    var creating by remember { mutableStateOf(false) }
    var pinMenu by remember { mutableStateOf(false) }
    var pinEdit by remember { mutableStateOf<PinEdit?>(null) }

    if (selected != null) {
        CustomizeItemsScreen(onBack = { vm.selectCategory(null) }, modifier = modifier)
        return
    }
    if (lock.locked && lock.pin != null) {
        TextInputDialog(
            title = stringResource(R.string.settings_customize_title),
            onConfirm = { vm.unlock(it) },
            onDismiss = onBack,
            label = stringResource(R.string.profiles_pin),
        )
        return
    }
    val sections = listOf(MediaType.LIVE, MediaType.MOVIE, MediaType.SERIES)
    val sectionNames = listOf(
        stringResource(R.string.common_nav_live_tv),
        stringResource(R.string.common_nav_movies),
        stringResource(R.string.common_nav_series),
    )
    val about = stringResource(
        when (section) {
            MediaType.LIVE -> R.string.settings_customize_channels_description
            MediaType.MOVIE -> R.string.settings_customize_movies_description
            else -> R.string.settings_customize_series_description
        },
    )
    val sectionValue = SettingValue.Segmented(sectionNames, sections.indexOf(section))
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_customize_title)),
        title = sectionNames[sections.indexOf(section).coerceAtLeast(0)],
        subtitle = about,
        onBack = onBack,
        modifier = modifier,
    ) {
        StageSettingRow(
            icon = OwnTVIcon.LAYERS,
            title = stringResource(R.string.settings_customize_title),
            value = sectionValue,
            onClick = { vm.setSection(sections[(sections.indexOf(section) + 1) % sections.size]) },
            onAdjust = { step -> vm.setSection(sections[(sections.indexOf(section) + step).coerceIn(0, sections.lastIndex)]) },
            help = SettingHelp(stringResource(R.string.settings_customize_title), about),
        )
        StageSettingRow(
            icon = OwnTVIcon.EYE_OFF,
            title = stringResource(R.string.settings_customize_new_category_title),
            line = stringResource(R.string.settings_customize_new_category_description),
            value = SettingValue.Switch(!hideNew),
            onClick = { vm.setHideNewCategories(!hideNew) },
        )
        StageSettingRow(
            icon = OwnTVIcon.PERSON,
            title = stringResource(R.string.profiles_pin),
            line = stringResource(if (lock.pin != null) R.string.settings_profile_pin_lock else R.string.profiles_no_pin),
            onClick = { pinMenu = true },
        )
        StageSettingRow(
            icon = OwnTVIcon.ADD,
            title = stringResource(R.string.common_create),
            value = SettingValue.Action("+"),
            onClick = { creating = true },
        )
        if (rows.isEmpty()) StageSettingsNote(stringResource(R.string.settings_customize_empty), null)
        rows.forEach { row ->
            key(row.key) {
                StageSettingRow(
                    icon = if (row.categoryId == null) OwnTVIcon.FOLDER else OwnTVIcon.LIST,
                    title = row.displayName,
                    line = row.providerName?.takeIf { row.renamed },
                    value = if (row.hidden) SettingValue.Custom(ComposableSingletonsCustomizeScreen.lambda740029153) else null,
                    onClick = { actionsFor = row },
                    onLongClick = { vm.selectCategory(row) },
                    help = SettingHelp(row.displayName, about, notes = ComposableSingletonsCustomizeScreen.lambda_459914186),
                )
            }
        }
    }

    actionsFor?.let { row ->
        val close: (() -> Unit) -> () -> Unit = { action -> { action(); actionsFor = null } }
        StagePopup(onDismiss = { actionsFor = null }, title = row.displayName) {
            StagePopupOption(stringResource(R.string.settings_customize_hide_show_items), onClick = close { vm.selectCategory(row) })
            StagePopupOption(stringResource(if (row.hidden) R.string.common_show else R.string.common_hide), onClick = close { vm.setHidden(row, !row.hidden) })
            StagePopupOption(stringResource(R.string.settings_customize_rename), onClick = close { renaming = row })
            StagePopupOption(stringResource(R.string.settings_customize_move_top), onClick = close { vm.move(row, MoveKind.TOP) })
            StagePopupOption("▲ " + stringResource(R.string.content_move), onClick = close { vm.move(row, MoveKind.UP) })
            StagePopupOption("▼ " + stringResource(R.string.content_move), onClick = close { vm.move(row, MoveKind.DOWN) })
            StagePopupOption(stringResource(R.string.settings_customize_move_bottom), onClick = close { vm.move(row, MoveKind.BOTTOM) })
            StagePopupOption(stringResource(R.string.settings_bulk_rename_restore_original), onClick = close { vm.restore(row) })
            if (row.categoryId == null) {
                StagePopupOption(stringResource(R.string.common_delete), onClick = close { vm.deleteCustomCategory(row) }, danger = true)
            }
        }
    }
    renaming?.let { row ->
        TextInputDialog(
            title = stringResource(R.string.settings_customize_rename),
            initial = row.displayName,
            onConfirm = { vm.rename(row, it.ifBlank { null }); renaming = null },
            onDismiss = { renaming = null },
        )
    }
    if (pinMenu) {
        StagePopup(onDismiss = { pinMenu = false }, title = stringResource(R.string.profiles_pin)) {
            // A first PIN is set; one already set is changed or removed.
            PinEdit.entries.filter { (it == PinEdit.SET) == (lock.pin == null) }.forEach { edit ->
                val label = when (edit) {
                    PinEdit.SET -> R.string.settings_new_pin
                    PinEdit.CHANGE -> R.string.profiles_change_pin
                    PinEdit.REMOVE -> R.string.profiles_remove_pin
                }
                StagePopupOption(stringResource(label), onClick = {
                    pinMenu = false
                    if (edit == PinEdit.REMOVE) vm.setPin(null) else pinEdit = edit
                }, danger = edit == PinEdit.REMOVE)
            }
        }
    }
    pinEdit?.let { edit ->
        TextInputDialog(
            title = stringResource(if (edit == PinEdit.SET) R.string.settings_new_pin else R.string.profiles_change_pin),
            onConfirm = { vm.setPin(it); pinEdit = null },
            onDismiss = { pinEdit = null },
            label = stringResource(R.string.profiles_pin),
            allowBlank = false,
        )
    }
    if (creating) {
        TextInputDialog(
            title = stringResource(R.string.common_create),
            onConfirm = { vm.createCustomCategory(it); creating = false },
            onDismiss = { creating = false },
            allowBlank = false,
        )
    }
}
