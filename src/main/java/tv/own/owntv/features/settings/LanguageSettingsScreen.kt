/*
 * language choice in two layouts, a settings row that opens a popup list and a full page of rows,
 * both driven by the same LanguageSettingsViewModel. each reads currentTag as state and pickerRows
 * as the list, and each puts a system-default entry before the locale rows. picking any entry
 * calls setLocale, with an empty tag for system default; currentTag then changes and the selection
 * marks recompose. focus is placed by FocusRequester after an 80ms delay: on the selected row when
 * a picker opens, and back on the settings row after the popup closes. the translation help block
 * shows a QR code and the project address.
 */
package tv.own.owntv.features.settings

import android.content.res.Resources
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.companion.CompanionLink
import tv.own.owntv.core.i18n.SupportedLocale
import tv.own.owntv.core.i18n.SupportedLocales
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StagePopupRadio
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/* app language selector — a settings row that opens a StagePopup picker, plus the full-page language list. selecting a language calls setLocale on the view model. */

/**
 * const: first-run language row + popup picker.
 * ex: FirstRunLanguageSelector()
 * apply(_): composable row. modifier-in pattern.
 */
@Composable
fun FirstRunLanguageSelector(modifier: Modifier = Modifier) {
    val vm = koinViewModel<LanguageSettingsViewModel>()
    val currentTag by vm.currentTag.collectAsStateWithLifecycle()
    val rows = vm.pickerRows
    // null when currentTag is empty or matches no row; the summary below then falls back to the
    // system-default label.
    val current = remember(currentTag, rows) { rows.firstOrNull { it.languageTag == currentTag } }
    var dialogOpen by remember { mutableStateOf(false) }
    val restoreFocus = remember { FocusRequester() }
    // kept apart from dialogOpen so the first composition, where dialogOpen starts false, does not
    // pull focus onto the row; only a real open-then-close does.
    val wasOpen = remember { mutableStateOf(false) }
    // hand focus back to the row once the popup has closed
    LaunchedEffect(dialogOpen) {
        if (dialogOpen) {
            wasOpen.value = true
        } else if (wasOpen.value) {
            wasOpen.value = false
            // the wait gives the popup time to leave composition before focus moves; runCatching
            // stops a requestFocus failure, such as an unattached requester, from ending the
            // effect with an exception.
            delay(80L)
            runCatching { restoreFocus.requestFocus() }
        }
    }
    val summary =
        current?.endonym
            ?: stringResource(R.string.settings_language_system_default)
    // the line shows the row count through a plural resource, e.g. 12 rows gives the "other" form
    // filled with 12.
    StageSettingRow(
        icon = OwnTVIcon.LANGUAGE,
        title = stringResource(R.string.settings_language),
        line = pluralStringResource(R.plurals.more_about_languages, rows.size, rows.size),
        value = SettingValue.Choice(summary),
        onClick = { dialogOpen = true },
        modifier = modifier.focusRequester(restoreFocus),
    )
    // the popup only exists while dialogOpen is true, so its remembered scroll and focus state
    // reset on every opening.
    if (dialogOpen) {
        FirstRunLanguagePopup(vm, currentTag) {
            dialogOpen = false
        }
    }
}

@Composable
private fun FirstRunLanguagePopup(
    vm: LanguageSettingsViewModel,
    currentTag: String,
    onDismiss: () -> Unit,
) {
    val rows = vm.pickerRows
    // index 0 is the system-default row, so locale rows are shifted by one
    val initialIndex = remember(rows, currentTag) {
        // e.g. with currentTag "de" at rows index 2, the list opens scrolled to item 3; a tag not
        // in rows gives -1 + 1 = 0, the top.
        if (currentTag.isEmpty()) 0 else (rows.indexOfFirst { it.languageTag == currentTag } + 1).coerceAtLeast(0)
    }
    val focus = remember { FocusRequester() }
    // starting the scroll at the selected item makes sure that item is composed, so its
    // focusRequester is attached when the effect below runs.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    // runs once per opening; if no row carries the selected mark, nothing holds the requester, and
    // runCatching absorbs the failed request.
    LaunchedEffect(Unit) {
        delay(80L)
        runCatching { focus.requestFocus() }
    }
    StagePopup(
        title = stringResource(R.string.settings_language),
        onDismiss = onDismiss,
        width = 760.mpx,
        scroll = false,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.mpx),
        ) {
            // the key "" cannot clash with locale keys only while every languageTag is non-empty
            // and distinct, since LazyColumn rejects duplicate keys.
            item(key = "") {
                val selected = currentTag.isEmpty()
                // the lambda is remembered so the row gets the same instance across
                // recompositions; setLocale runs before onDismiss so the choice is made before the
                // popup is removed.
                val choose = remember(vm, onDismiss) {
                    {
                        vm.setLocale("")
                        onDismiss()
                    }
                }
                LanguageRow(
                    endonym = stringResource(R.string.settings_language_system_default),
                    englishName = stringResource(R.string.settings_language_system_default_description),
                    coverage = null,
                    selected = selected,
                    onClick = choose,
                    modifier = if (selected) Modifier.focusRequester(focus) else Modifier,
                )
            }
            // keys follow languageTag, so rows keep their item state if pickerRows changes order.
            items(rows.size, key = { rows[it].languageTag }) { index ->
                val row = rows[index]
                val selected = row.languageTag == currentTag
                val choose = remember(vm, row) {
                    {
                        vm.setLocale(row.languageTag)
                        onDismiss()
                    }
                }
                LanguageRow(
                    endonym = row.endonym,
                    englishName = row.englishName,
                    coverage = coverageBadgePercent(row),
                    selected = selected,
                    onClick = choose,
                    modifier = if (selected) Modifier.focusRequester(focus) else Modifier,
                )
            }
        }
    }
}

/**
 * const: full-page language picker — shows every language with its endonym + coverage %. system-default row first. choosing a row switches the app language.
 * ex: LanguageSettingsScreen(onBack = onPrevious)
 * apply(_): back = StageFullPage handler. focus-placement pattern on the active row.
 */
@Composable
fun LanguageSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm = koinViewModel<LanguageSettingsViewModel>()
    val currentTag by vm.currentTag.collectAsStateWithLifecycle()
    val rows = vm.pickerRows
    val activeFocus = remember { FocusRequester() }
    val firstFocus = remember { FocusRequester() }
    // focus the active row, falling back to the first row
    LaunchedEffect(currentTag) {
        delay(80L)
        // requestFocus returns false when nothing holds activeFocus, for example when currentTag
        // matches no row; focus then goes to firstFocus, which StageFullPage receives as
        // rowsFocus.
        if (!activeFocus.requestFocus()) firstFocus.requestFocus()
    }
    // read from the system Resources, so it names the device language, not the app's chosen one;
    // e.g. a fr-FR device gives "français (France)", which becomes "Français (France)".
    val deviceLanguageName = remember {
        val deviceLocale = Resources.getSystem().configuration.locales[0]
        deviceLocale.getDisplayName(deviceLocale).replaceFirstChar {
            it.titlecase(deviceLocale)
        }
    }
    // each pair puts a key label next to the action label; the same list is shared by every row's
    // help.
    val systemHelpHints = listOf(
        stringResource(R.string.common_ok) to stringResource(R.string.settings_key_use),
        stringResource(R.string.common_back) to stringResource(R.string.settings_group_app),
    )
    // one notes composable serves every row's help panel.
    val writingTranslator: @Composable () -> Unit = { LanguageTranslateBlock() }
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_group_app)),
        title = stringResource(R.string.settings_language),
        subtitle = pluralStringResource(R.plurals.more_about_languages, rows.size, rows.size),
        onBack = onBack,
        modifier = modifier,
        rowsFocus = firstFocus,
    ) {
        // run keeps the system row's locals out of the loop's scope.
        run {
            val title = stringResource(R.string.settings_language_system_default)
            val help = SettingHelp(
                title, stringResource(R.string.settings_language_system_help, deviceLanguageName),
                hints = systemHelpHints,
                notes = writingTranslator,
            )
            val selected = currentTag.isEmpty()
            val choose = remember(vm) { { vm.setLocale("") } }
            LanguageStageRow(
                icon = OwnTVIcon.CHECK,
                title = title,
                description = stringResource(R.string.settings_language_system_default_description),
                coverage = null,
                selected = selected,
                help = help,
                onClick = choose,
                modifier = if (selected) Modifier.focusRequester(activeFocus) else Modifier,
            )
        }
        // a plain loop composes every row at once, so whichever row is active is always present to
        // hold activeFocus.
        for (row in rows) {
            val selected = row.languageTag == currentTag
            val help = SettingHelp(
                row.endonym, stringResource(R.string.settings_language_pick_help, row.endonym),
                hints = systemHelpHints,
                notes = writingTranslator,
            )
            val choose = remember(vm, row) { { vm.setLocale(row.languageTag) } }
            LanguageStageRow(
                icon = OwnTVIcon.LANGUAGE,
                title = row.endonym,
                description = row.englishName,
                coverage = coverageBadgePercent(row),
                selected = selected,
                help = help,
                onClick = choose,
                modifier = if (selected) Modifier.focusRequester(activeFocus) else Modifier,
            )
        }
    }
}

/**
 * a null result means no badge; both row kinds then show no coverage value.
 */
fun coverageBadgePercent(locale: SupportedLocale): Int? = SupportedLocales.coverageBadgePercent(locale)

@Composable
private fun LanguageStageRow(
    icon: OwnTVIcon,
    title: String,
    description: String,
    coverage: Int?,
    selected: Boolean,
    help: SettingHelp?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    StageSettingRow(
        icon = icon,
        title = title,
        line = description,
        value = SettingValue.Custom {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val coveragePercent = coverage
                if (coveragePercent != null) StageTag(stringResource(R.string.settings_language_coverage, coveragePercent))
                // the radio here is always drawn unfocused; it only shows whether this row is the
                // active language.
                StagePopupRadio(on = selected, focused = false)
            }
        },
        onClick = onClick,
        modifier = modifier,
        help = help,
    )
}

private const val TRANSLATE_URL = SupportedLocales.CONTRIBUTION_PROJECT_URL

/** translation help block — a QR code to the Weblate project plus its URL. */
@Composable
internal fun TranslateBlock() {
    // rendered once per composition; a null result drops the QR box and leaves the text column
    // alone in the row.
    val qr = remember { CompanionLink.renderQr(TRANSLATE_URL) }
    // a 1mpx line at 10% ink opacity separates this block from the help content above it.
    Box(
        modifier = Modifier
            .padding(top = 22.mpx, bottom = 16.mpx)
            .fillMaxWidth()
            .height(1.mpx)
            .background(StageColors.Ink.copy(alpha = 0.1f)),
    )
    SettingPanelHeading(stringResource(R.string.settings_language_help_translate))
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (qr != null) {
            Box(
                modifier = Modifier
                    .size(150.mpx)
                    .clip(RoundedCornerShape(16.mpx))
                    .background(Color.White)
                    .padding(8.mpx),
            ) {
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = stringResource(R.string.settings_language_contribution_qr_description),
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // weight(1f) lets the text take the width the QR box leaves, or the whole row when there
        // is no QR.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.settings_language_contribution_description),
                color = StageColors.Muted,
                style = stageText(16, 500),
            )
            Text(
                text = TRANSLATE_URL.removePrefix("https://"),
                modifier = Modifier.padding(top = 4.mpx),
                color = StageColors.Text,
                style = stageText(18, 700),
            )
        }
    }
    Text(
        text = stringResource(R.string.settings_language_request_workflow),
        modifier = Modifier.padding(top = 14.mpx),
        color = StageColors.Muted,
        style = stageText(15, 500),
    )
}

@Composable
internal fun LanguageRow(
    endonym: String,
    englishName: String,
    coverage: Int?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // unlike LanguageStageRow, the radio gets the option's own focus flag through the leading
    // slot, so it reflects focus in the popup.
    StagePopupOption(
        title = endonym,
        subtitle = englishName,
        onClick = onClick,
        modifier = modifier,
        value = coverage?.let { stringResource(R.string.settings_language_coverage, it) },
        chosen = selected,
        leading = { focused -> StagePopupRadio(on = selected, focused = focused) },
    )
}
