/*
 * Renders the font settings page from the `current` value the caller passes in, and reports every
 * change as a new copy through `onSet` instead of keeping a local copy. The only local state is
 * which editor is open: row clicks set it, and each editor clears it on selection or dismiss. The
 * size steppers on the rows and in the panel editors call the same step lambdas, so both step and
 * clamp the same way. Updated values show up only when the caller recomposes with a new `current`.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.theme.AppFontFamily
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.theme.PopupFontScale
import tv.own.owntv.core.theme.UiFontScale
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * Font customization page: rows for the main UI font, the font size, the
 * popup font size and a Reset action, all inside [StageFullPage]. Each row
 * opens its editor (`PickerDialog` or `PanelStepper`); every change is passed
 * to [onSet].
 */
@Composable
fun FontSettingsScreen(
    current: FontCustomization,
    onSet: (FontCustomization) -> Unit,
    familyLabel: @Composable (AppFontFamily) -> String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means no editor is shown. This is held with `remember`, not `rememberSaveable`, so an
    // open editor does not survive recreation of the activity.
    var editing by remember { mutableStateOf<FontEdit?>(null) }
    // Attached to the main-font row below, so the launched effect can focus that row when the page
    // first opens.
    val first = remember { FocusRequester() }
    // Land focus on the first row.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // This is a composable lambda, so it is only called during composition. That happens in the
    // row values and inside the panel editor content.
    val percentLabel: @Composable (Int) -> String = { stringResource(R.string.common_percent, it) }

    // The count of 4 passed to the plural subtitle matches the four rows built below.
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_group_appearance)),
        title = settingWords("fonts", stringResource(R.string.settings_font_customization), null).title,
        subtitle = pluralStringResource(R.plurals.settings_setting_count, 4, 4),
        onBack = onBack,
        modifier = modifier,
    ) {
        // 1) Main UI font: trailing value chip = the active family name.
        val families = AppFontFamily.entries.map { it.name to familyLabel(it) }
        // Also used as the title of the font picker dialog, so the row and its editor show the
        // same heading.
        val mainTitle = stringResource(R.string.settings_main_interface_font)
        // The chip shows the localized label of the current family, not the enum name that serves
        // as the picker key.
        val mainValue = SettingValue.Choice(familyLabel(current.mainFamily))
        // The help lists only the labels from `families`. The enum names in the first element of
        // each pair are used only as picker keys.
        StageSettingRow(
            icon = OwnTVIcon.TEXT_SIZE,
            title = mainTitle,
            line = stringResource(R.string.settings_font_preview),
            value = mainValue,
            onClick = { editing = FontEdit.FONT },
            modifier = Modifier.focusRequester(first),
            help = settingHelp(
                null, mainTitle, stringResource(R.string.settings_choose_font),
                mainValue, families.map { it.second },
                adjustable = false,
            ),
        )
        // 2) UI font size, stepped in 5% increments.
        val sizeTitle = stringResource(R.string.settings_font_size)
        // Reads `current` at composition, so the chip shows the last value the caller passed in,
        // not a pending one.
        val sizeValue: SettingValue = SettingValue.Stepper(percentLabel(current.sizePercent))
        // Each unit of `d` moves the value by 5 before clamping. For example, from 100 a step of 1
        // gives 105 and a step of -2 gives 90.
        val stepSize: (Int) -> Unit = { d ->
            onSet(current.copy(sizePercent = UiFontScale.clamp(current.sizePercent + d * 5)))
        }
        // A click opens the SIZE panel, while `onAdjust` steps the value in place without opening
        // any editor.
        StageSettingRow(
            icon = OwnTVIcon.TEXT_SIZE,
            title = sizeTitle,
            line = stringResource(
                R.string.settings_font_size_range,
                60,
                140,
            ),
            value = sizeValue,
            onClick = { editing = FontEdit.SIZE },
            onAdjust = stepSize,
            help = settingHelp(
                null, sizeTitle,
                stringResource(
                    R.string.settings_font_size_range,
                    60,
                    140,
                ),
                sizeValue,
                adjustable = true,
            ),
        )
        // 3) Popup size, with the live preview sample in its editor.
        val popTitle = stringResource(R.string.settings_popup_font_size)
        // This is the popup font percent, separate from `popupSizePercent`, which Reset keeps.
        val popValue: SettingValue = SettingValue.Stepper(percentLabel(current.popupFontSizePercent))
        // Uses the same 5-per-unit step as the UI size but clamps with `PopupFontScale` instead.
        val stepPopup: (Int) -> Unit = { d ->
            onSet(current.copy(
                popupFontSizePercent = PopupFontScale.clamp(current.popupFontSizePercent + d * 5),
            ))
        }
        StageSettingRow(
            icon = OwnTVIcon.TEXT_SIZE,
            title = popTitle,
            line = stringResource(R.string.settings_popup_font_size_description),
            value = popValue,
            onClick = { editing = FontEdit.POPUP },
            onAdjust = stepPopup,
            help = settingHelp(
                null, popTitle,
                stringResource(R.string.settings_popup_font_size_description),
                popValue,
                adjustable = true,
            ),
        )
        // 4) Reset (keeps the popup surface size).
        val resetTitle = stringResource(R.string.common_reset)
        // Reset builds a fresh `FontCustomization` with default values and copies over only
        // `popupSizePercent` from `current`.
        StageSettingRow(
            icon = OwnTVIcon.REFRESH,
            title = resetTitle,
            line = null,
            value = null,
            onClick = { onSet(FontCustomization(popupSizePercent = current.popupSizePercent)) },
            help = SettingHelp(
                title = resetTitle,
                body = stringResource(R.string.settings_font_customization_description),
                hints = settingHints(null, false),
            ),
        )

        // Editor for the selected row.
        when (editing) {
            // No editor is open, so nothing is drawn over the rows.
            null -> Unit
            // `AppFontFamily.valueOf` turns the chosen key back into the enum, which works because
            // the options are built from the entry names. One choice sets both the main and popup
            // families, then closes the dialog.
            FontEdit.FONT -> PickerDialog(
                title = mainTitle,
                options = families,
                selected = current.mainFamily.name,
                onSelect = { value ->
                    val family = AppFontFamily.valueOf(value)
                    onSet(current.copy(mainFamily = family, popupFamily = family))
                    editing = null
                },
                onDismiss = { editing = null },
            )
            // The panel's reset sets the size to 100 directly, without going through
            // `UiFontScale.clamp`.
            FontEdit.SIZE -> panelEditor(onDismiss = { editing = null }) {
                PanelStepper(
                    value = percentLabel(current.sizePercent),
                    onAdjust = stepSize,
                    onReset = { onSet(current.copy(sizePercent = 100)) },
                    onDismiss = { editing = null },
                )
            }
            // The sample in `fieldHelp` is drawn from `popupSizePercent`, not from the
            // `popupFontSizePercent` that this stepper changes.
            FontEdit.POPUP -> panelEditor(onDismiss = { editing = null }) {
                PanelStepper(
                    value = percentLabel(current.popupFontSizePercent),
                    onAdjust = stepPopup,
                    onReset = { onSet(current.copy(popupFontSizePercent = 100)) },
                    onDismiss = { editing = null },
                    fieldHelp = { PopupSizeSample(current.popupSizePercent) },
                )
            }
        }
    }
}
