/*
 * Builds the navigation-bar settings popup as a column of option rows, each showing the value
 * passed in and, on OK, computing the next value and handing it to the matching callback. The
 * popup itself stores none of these settings, so a row only changes once the caller feeds the new
 * value back in. The visible rows depend on the inputs: widen appears only for a docked compact
 * bar, section pills only in static menu mode, and hide-after only for a floating bar. Two
 * extension properties map sizes and sections to the string resources these rows display.
 */
package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.SettingsRepository.NavLength
import tv.own.owntv.core.settings.SettingsRepository.NavMenuMode
import tv.own.owntv.core.settings.SettingsRepository.NavSize
import tv.own.owntv.core.settings.SettingsRepository.NavStyle
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupChevron
import tv.own.owntv.ui.stage.StagePopupDivider
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StagePopupRadio
import tv.own.owntv.ui.theme.mpx

/**
 * Navigation layout popup, opened from the settings layout group with a breadcrumb eyebrow.
 */
@Composable
internal fun NavigationSettingsPopup(
    style: SettingsRepository.NavStyle,
    onStyle: (SettingsRepository.NavStyle) -> Unit,
    size: SettingsRepository.NavSize,
    onSize: (SettingsRepository.NavSize) -> Unit,
    length: SettingsRepository.NavLength,
    onLength: (SettingsRepository.NavLength) -> Unit,
    widen: SettingsRepository.NavSize?,
    onWiden: (SettingsRepository.NavSize?) -> Unit,
    hideAfterMs: Int,
    onHideAfterMs: (Int) -> Unit,
    menuMode: SettingsRepository.NavMenuMode,
    onMenuMode: (SettingsRepository.NavMenuMode) -> Unit,
    hiddenSections: Set<MainSection>,
    onSectionHidden: (MainSection, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; it is attached below only to the
    // first style row, and runCatching swallows any exception the focus request throws.
    val firstRow = remember { FocusRequester() }
    // Focus the first Style row on open so D-pad has a live target straight away.
    LaunchedEffect(Unit) { runCatching { firstRow.requestFocus() } }
    // Back closes the popup.
    BackHandler { onDismiss() }
    // The first configured locale is used so the eyebrow's uppercasing follows the device language
    // rather than the JVM default locale.
    val tvLocale = LocalConfiguration.current.locales[0]
    // Breadcrumb: settings title › layout group, uppercased for the eyebrow.
    val crumb = stringResource(
        R.string.settings_breadcrumb_eyebrow,
        stringResource(R.string.settings_title),
        stringResource(R.string.settings_group_layout),
    ).uppercase(tvLocale)

    // Each style is paired with its title and description resources; list order sets the row
    // order, and whichever entry is first receives the initial focus.
    val styleChoices = listOf(
        SettingsRepository.NavStyle.FLOATING to (R.string.settings_nav_floating to R.string.settings_nav_floating_desc),
        SettingsRepository.NavStyle.DOCKED to (R.string.settings_nav_docked to R.string.settings_nav_docked_desc),
    )

    // Rows are emitted in source order, so moving a block here changes both the layout and the
    // D-pad traversal order.
    StagePopup(
        eyebrow = crumb,
        title = stringResource(R.string.settings_navigation),
        onDismiss = onDismiss,
    ) {
        // Style — radio group.
        styleChoices.forEachIndexed { index, (value, labels) ->
            StagePopupOption(
                title = stringResource(labels.first),
                subtitle = stringResource(labels.second),
                trailing = { focused -> StagePopupRadio(on = style == value, focused = focused) },
                onClick = { onStyle(value) },
                modifier = if (index == 0) Modifier.focusRequester(firstRow) else Modifier,
            )
        }
        // The size row below steps by ordinal modulo the entry count, so the last entry wraps back
        // to index 0. For example, ordinal 3 gives (3 + 1) % 4 = 0.
        StagePopupDivider()
        // Size — a "current value + set action" row: each OK click advances one step through
        // the size ladder (COMPACT → NORMAL → WIDE → EXTRA_WIDE → wrap).
        StagePopupOption(
            title = stringResource(R.string.settings_size),
            subtitle = stringResource(R.string.settings_nav_size_desc),
            value = stringResource(size.labelRes),
            onClick = { onSize(NavSize.entries[(size.ordinal + 1) % NavSize.entries.size]) },
            trailing = { focused -> StagePopupChevron(focused = focused) },
        )
        // Length — toggles between FIT and FULL.
        StagePopupOption(
            title = stringResource(R.string.settings_nav_length),
            subtitle = stringResource(R.string.settings_nav_length_desc),
            value = stringResource(
                if (length == NavLength.FIT) R.string.settings_nav_length_fit else R.string.settings_nav_length_full
            ),
            onClick = {
                onLength(if (length == NavLength.FIT) NavLength.FULL else NavLength.FIT)
            },
            trailing = { focused -> StagePopupChevron(focused = focused) },
        )
        // Docked only, and only at the narrowest size: each tap steps the bar up the ladder.
        // Off = the default COMPACT band. The value cycles off → NORMAL → WIDE → EXTRA_WIDE →
        // off, so the full ladder is reachable by repeated OK taps.
        if (style == NavStyle.DOCKED && size == NavSize.COMPACT) {
            // Null means off, and list order defines the cycle. A widen value missing from this
            // list, such as COMPACT, makes indexOf return -1, so the next index is 0 and a tap
            // resets it to off.
            val widenLevels = listOf(
                null,
                NavSize.NORMAL,
                NavSize.WIDE,
                NavSize.EXTRA_WIDE,
            )
            // Worked cycle: with widen WIDE the index is 2, so the next is 3, EXTRA_WIDE; with
            // EXTRA_WIDE the index is 3, so the next is 4 % 4 = 0, back to null, which the value
            // label shows as the common off string.
            StagePopupOption(
                title = stringResource(R.string.settings_nav_widen),
                subtitle = stringResource(R.string.settings_nav_widen_desc),
                value = widen?.let { stringResource(it.labelRes) } ?: stringResource(R.string.common_off),
                onClick = {
                    val next = (widenLevels.indexOf(widen) + 1) % widenLevels.size
                    onWiden(widenLevels[next])
                },
                trailing = { focused -> StagePopupChevron(focused = focused) },
            )
        }
        // Menu layout — static (a fixed section list with per-section visibility) vs dynamic.
        // Static adds a row listing the sections with their visibility toggles.
        val menuStatic = menuMode == NavMenuMode.STATIC
        // OK flips between the two modes; the pill row below only appears after the caller passes
        // STATIC back in.
        StagePopupOption(
            title = stringResource(R.string.settings_nav_menu_items),
            subtitle = stringResource(R.string.settings_nav_menu_items_desc),
            value = stringResource(
                if (menuStatic) R.string.settings_static else R.string.settings_dynamic,
            ),
            onClick = {
                onMenuMode(if (menuStatic) NavMenuMode.DYNAMIC else NavMenuMode.STATIC)
            },
            trailing = { focused -> StagePopupChevron(focused = focused) },
        )
        // The pills wrap onto as many lines as the width needs, with the same 12 mpx gap
        // horizontally and vertically.
        if (menuStatic) {
            // One wrapping row holding every section pill.
            FlowRow(
                modifier = Modifier.padding(
                    start = 61.mpx,
                    top = 6.mpx,
                    end = 22.mpx,
                    bottom = 14.mpx,
                ),
                horizontalArrangement = Arrangement.spacedBy(12.mpx),
                verticalArrangement = Arrangement.spacedBy(12.mpx),
            ) {
                // Pill order follows MenuSections. Sections not listed there, such as SEARCH, MORE
                // and SETTINGS, get no pill and so cannot be hidden from this popup.
                MenuSections.forEach { (section, icon) ->
                    val shown = section !in hiddenSections
                    // The current shown flag is passed as the hidden argument, so clicking a shown
                    // section sends true, asking to hide it, and clicking a hidden one sends
                    // false. Hidden pills are dimmed and carry the eye-off icon instead of the
                    // check.
                    StagePill(
                        text = stringResource(section.labelRes),
                        icon = icon,
                        trailingIcon = if (shown) OwnTVIcon.CHECK else OwnTVIcon.EYE_OFF,
                        dimmed = !shown,
                        onClick = { onSectionHidden(section, shown) },
                    )
                }
            }
        }
        // How long a floating dock stays in view after the last input. Floating-only.
        if (style == NavStyle.FLOATING) {
            // OK advances to the next entry in CHOICES_MS and wraps at the end; a stored value not
            // in that list gives indexOf -1 and so jumps to the first choice.
            StagePopupOption(
                title = stringResource(R.string.settings_nav_hide_after),
                subtitle = stringResource(R.string.settings_nav_hide_after_desc),
                value = if (hideAfterMs < 1000) {
                    // Any value under 1000 ms, including zero or a negative number, shows this
                    // single fixed string.
                    stringResource(R.string.settings_nav_hide_after_half)
                } else {
                    // Integer division drops the fractional part, so 2500 ms becomes 2, which
                    // serves both as the plural quantity and as the format argument.
                    pluralStringResource(
                        R.plurals.settings_nav_hide_after_seconds,
                        hideAfterMs / 1000,
                        hideAfterMs / 1000,
                    )
                },
                onClick = {
                    val values = SettingsRepository.NavHideAfter.CHOICES_MS
                    onHideAfterMs(values[(values.indexOf(hideAfterMs) + 1) % values.size])
                },
                trailing = { focused -> StagePopupChevron(focused = focused) },
            )
        }
    }
}

/**
 * The sections offered in the static-menu picker row, with the glyph each pill renders with.
 */
private val MenuSections: List<Pair<MainSection, OwnTVIcon>> = listOf(
    MainSection.HOME to OwnTVIcon.HOME,
    MainSection.LIVE_TV to OwnTVIcon.LIVE_TV,
    MainSection.SPORTS to OwnTVIcon.SPORTS,
    MainSection.EPG to OwnTVIcon.EPG,
    MainSection.MOVIES to OwnTVIcon.MOVIES,
    MainSection.SERIES to OwnTVIcon.SERIES,
    MainSection.DOWNLOADS to OwnTVIcon.DOWNLOADS,
)

/**
 * Used as the value label by both the size row and the widen row. Because the when has no else
 * branch, adding a NavSize entry fails to compile until it gets a label here.
 */
val NavSize.labelRes: Int
    get() = when (this) {
        NavSize.COMPACT -> R.string.settings_nav_size_compact
        NavSize.NORMAL -> R.string.settings_nav_size_normal
        NavSize.WIDE -> R.string.settings_nav_size_wide
        NavSize.EXTRA_WIDE -> R.string.settings_nav_size_extra_wide
    }

/** The name of a section, as the navigation shows it. */
val MainSection.labelRes: Int
    get() = when (this) {
        MainSection.HOME -> R.string.common_nav_home
        MainSection.LIVE_TV -> R.string.common_nav_live_tv
        MainSection.EPG -> R.string.common_nav_guide
        MainSection.MOVIES -> R.string.common_nav_movies
        MainSection.SERIES -> R.string.common_nav_series
        MainSection.SPORTS -> R.string.common_nav_sports
        // Labels for sections that MenuSections omits are still required because the when must
        // cover every MainSection entry.
        MainSection.SEARCH -> R.string.common_nav_search
        MainSection.DOWNLOADS -> R.string.common_nav_downloads
        MainSection.MORE -> R.string.common_nav_more
        MainSection.SETTINGS -> R.string.common_nav_settings
    }
