/*
 * Builds the settings page where the user splits the guide's width between a channel share and an
 * EPG share. The page reads the enabled flag and saved shares from SettingsViewModel flows, and
 * shows an edit row and a reset row. Clicking the edit row opens an editor panel. The toggle, the
 * stepper and both resets write straight back through setGuideWidths, so the dialog and diagrams
 * always render the saved state, not a local draft. Focus goes to the edit row when the page first
 * shows and again whenever the editor closes.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.settings.GuideWidthLimits
import tv.own.owntv.core.settings.GuideWidthShares
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StageSwitch
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
fun GuideWidthSettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val vm = koinViewModel<SettingsViewModel>()
    val enabled by vm.guideWidthEnabled.collectAsStateWithLifecycle()
    val shares by vm.guideWidthShares.collectAsStateWithLifecycle()
    // While nothing has been saved (null), the defaults feed the summary line, the diagram and the
    // dialog, so the page never shows an empty split.
    val savedShares = shares ?: GuideWidthLimits.defaults

    val itemFocus = remember { FocusRequester() }
    var dialogOpen by remember { mutableStateOf(false) }

    // runCatching drops the exception that requestFocus throws when the requester is not yet
    // attached, so the page still shows without initial focus.
    LaunchedEffect(Unit) {
        runCatching { itemFocus.requestFocus() }
    }
    // Keyed on dialogOpen, so this reruns on each open and close. Only the closing change moves
    // focus back to the edit row. On first composition it also runs with false, so the edit row
    // gets two focus requests at startup.
    LaunchedEffect(dialogOpen) {
        if (!dialogOpen) runCatching { itemFocus.requestFocus() }
    }

    val rules = stringResource(R.string.settings_guide_width_help)

    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_group_layout)),
        title = stringResource(R.string.settings_guide_width),
        subtitle = pluralStringResource(R.plurals.settings_setting_count, 2, 2),
        onBack = onBack,
        modifier = modifier,
    ) {
        val main = stringResource(R.string.content_epg_title)
        // The label switches between custom and default wording with the enabled flag. The same
        // value goes into the hints, so the help panel agrees with the row.
        val value = SettingValue.Opens(
            stringResource(
                if (enabled) R.string.settings_live_latency_custom
                else R.string.settings_subtitle_default,
            ),
        )
        // The summary always shows the saved or default shares, even while custom widths are off.
        StageSettingRow(
            icon = OwnTVIcon.EPG,
            title = main,
            line = stringResource(
                R.string.settings_guide_width_summary,
                savedShares.channels,
                savedShares.epg,
            ),
            value = value,
            onClick = { dialogOpen = true },
            modifier = Modifier.focusRequester(itemFocus),
            help = SettingHelp(
                title = main,
                body = rules,
                hints = settingHints(value, false),
                preview = {
                    Box(Modifier.padding(top = 18.mpx)) {
                        GuideWidthDiagram(savedShares)
                    }
                },
            ),
        )
        val reset = stringResource(R.string.common_reset)
        // This row writes the defaults and also turns custom widths off. The dialog's reset keeps
        // the current enabled flag instead.
        StageSettingRow(
            icon = OwnTVIcon.REFRESH,
            title = reset,
            line = stringResource(
                R.string.settings_guide_width_summary,
                GuideWidthLimits.defaults.channels,
                GuideWidthLimits.defaults.epg,
            ),
            value = null,
            onClick = { vm.setGuideWidths(false, GuideWidthLimits.defaults) },
            help = SettingHelp(
                title = reset,
                body = rules,
                hints = settingHints(null, false),
            ),
        )
        // The editor is composed inside the page only while dialogOpen is true. The panel's close
        // callback and Done both clear it.
        if (dialogOpen) {
            panelEditor(
                { dialogOpen = false },
            ) {
                GuideWidthDialog(
                    savedEnabled = enabled,
                    savedShares = savedShares,
                    onSave = { next, value -> vm.setGuideWidths(next, value) },
                    onDismiss = { dialogOpen = false },
                )
            }
        }
    }
}

@Composable
private fun GuideWidthDialog(
    savedEnabled: Boolean,
    savedShares: GuideWidthShares,
    onSave: (Boolean, GuideWidthShares) -> Unit,
    onDismiss: () -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits 60 ms before focusing the toggle. If the requester is still unattached after that,
        // runCatching swallows the failure and nothing gets focus.
        delay(60)
        runCatching { firstFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .trapAllFocusExit()
            .focusGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each press saves at once with the flag inverted and the current shares kept.
        StagePopupOption(
            title = stringResource(R.string.settings_panel_width_customize),
            onClick = { onSave(!savedEnabled, savedShares) },
            modifier = Modifier.focusRequester(firstFocus),
            trailing = { StageSwitch(on = savedEnabled) },
        )
        // The stepper and the diagram appear only while custom widths are saved as on.
        if (savedEnabled) {
            // The EPG share is derived as 100 minus the channel share, so the pair always sums to
            // 100; a channel value of 35 saves 35 and 65.
            StepRow(
                stringResource(R.string.settings_guide_width_channels),
                savedShares.channels,
                10,
                90,
                5,
            ) { channels ->
                // The guide takes whatever the channel list leaves over
                onSave(true, GuideWidthShares(channels, 100 - channels))
            }
            Box(Modifier.padding(horizontal = 8.mpx, vertical = 14.mpx)) {
                GuideWidthDiagram(savedShares)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.mpx),
            horizontalArrangement = Arrangement.spacedBy(12.mpx, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Restores the default shares without changing whether custom widths are on.
            StageButton(
                label = stringResource(R.string.common_reset),
                onClick = { onSave(savedEnabled, GuideWidthLimits.defaults) },
                height = 52.mpx,
                fontSize = 18,
            )
            // Done only closes the editor, because every control has already saved its change.
            StageButton(
                label = stringResource(R.string.common_done),
                onClick = onDismiss,
                height = 52.mpx,
                fontSize = 18,
                primary = true,
            )
        }
    }
}

@Composable
private fun GuideWidthDiagram(
    shares: GuideWidthShares,
) {
    val accent = stageAccent
    Row(
        modifier = Modifier.fillMaxWidth().height(52.mpx),
        horizontalArrangement = Arrangement.spacedBy(6.mpx),
    ) {
        // Each share is used as a layout weight, so the two boxes split the row width (after the 6
        // mpx gap) in proportion. For example, shares of 30 and 70 give the channel box 30% and
        // the EPG box 70%. The channel box is tinted with the accent colour at 0.32 alpha and the
        // EPG box with ink at 0.08.
        listOf(
            shares.channels to accent.accent.copy(alpha = 0.32f),
            shares.epg to StageColors.Ink.copy(alpha = 0.08f),
        ).forEach { (share, color) ->
            Box(
                modifier = Modifier
                    .weight(share.toFloat())
                    .fillMaxSize()
                    .background(color, RoundedCornerShape(10.mpx)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the raw share number through the percent format string on one line, and
                // ellipsizes it when a narrow box cannot fit the text.
                Text(
                    text = stringResource(R.string.common_percent, share),
                    style = stageText(15, 700),
                    color = StageColors.Text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
