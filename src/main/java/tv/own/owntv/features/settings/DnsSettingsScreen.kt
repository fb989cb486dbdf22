/*
 * Builds the TV settings page where the user turns custom DNS on, picks a DoH preset, types a
 * server, saves it and tests it. The saved config and test state come from the view model's flows
 * into two local drafts, dnsEnabled and server, and every edit goes back through vm.saveDns and
 * vm.resetDnsTest. One text field holds either a DoH URL or host[:port]. serverParts splits that
 * text into saveDns arguments, and dnsToServerText rebuilds it from a saved config. Test failures
 * become display text through displayText.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.network.DnsConfig
import tv.own.owntv.core.network.DohPresets
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Titles of four of the page's rows in display order (toggle, presets, server, test); the save row
 * has no entry.
 */
internal val DNS_SEARCH_ROWS: List<Int> = listOf(
    R.string.settings_dns_use_custom,
    R.string.settings_presets,
    R.string.settings_dns_server,
    R.string.settings_dns_test
)

// DNS settings page:
//  • a config counts as custom DNS if dns.enabled || host not blank || dohUrl not blank;
//  • the switch shows on only while the toggle is on AND a server is entered;
//  • the editor (preset / server / save / test) shows while the toggle is on;
//  • toggling off resets dns + clears DNS test state.
@Composable
fun DnsSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: SettingsViewModel = koinViewModel()
    val dns by vm.dnsConfig.collectAsStateWithLifecycle()
    val dnsTest by vm.dnsTest.collectAsStateWithLifecycle()

    val hasRow = dns.host.isNotBlank() || dns.dohUrl.isNotBlank()
    // remember only seeds the drafts once, so the LaunchedEffect below keeps them in line with
    // later saves.
    var dnsEnabled by remember { mutableStateOf(dns.enabled || hasRow) }
    var server by remember { mutableStateOf(dnsToServerText(dns)) }
    // Any change to a saved field re-derives both drafts, which overwrites unsaved typing in the
    // field. Turning on only flips the draft without saving, so no key changes and the draft stays
    // on.
    LaunchedEffect(dns.enabled, dns.host, dns.port, dns.dohUrl) { dnsEnabled = dns.enabled || dns.host.isNotBlank() || dns.dohUrl.isNotBlank(); server = dnsToServerText(dns) }

    // A toggled-on setting with no server yet is "not enabled" (nothing to apply); the toggle keeps
    // its draft state.
    val serverConfigured = server.trim().isNotBlank()
    // Toggle on with a blank field gives dnsEnabled=true but effectiveEnabled=false.
    val effectiveEnabled = dnsEnabled && serverConfigured

    fun applyToggle(on: Boolean) {
        dnsEnabled = on
        // Turning off saves a disabled, empty config on port 53 and clears any test result.
        // Turning on saves nothing until a server is applied.
        if (!on) { vm.saveDns(false, "", 53, ""); vm.resetDnsTest() }
    }
    // The field as (host, port, DoH URL): a DoH URL, or host[:port].
    fun serverParts(): Triple<String, Int, String> {
        val raw = server.trim()
        return when {
            raw.startsWith("https://", ignoreCase = true) -> Triple("", 53, raw)
            else -> { val i = raw.lastIndexOf(':'); if (i > 0 && raw.indexOf(':') == i) Triple(raw.substring(0, i).trim(), raw.substring(i + 1).trim().toIntOrNull() ?: 53, "") else Triple(raw, 53, "") }
        }
    }
    fun applyServer() {
        val raw = server.trim()
        val (host, port, doh) = serverParts()
        // Blank text saves with enabled=false, so clearing the field and saving turns custom DNS
        // off in the stored config.
        vm.saveDns(raw.isNotBlank(), host, port, doh)
        vm.resetDnsTest()
    }

    // Focus the rows list on entry.
    val rowsFocus = remember { FocusRequester() }
    // runCatching keeps entry from crashing if requestFocus throws because the requester is not
    // attached yet.
    LaunchedEffect(Unit) { runCatching { rowsFocus.requestFocus() } }

    // The explanation and the limitations note make up each row's help.
    val dnsInfo = stringResource(R.string.settings_dns_explanation)
    val limits = stringResource(R.string.settings_dns_limitations)
    val limitNote: @Composable () -> Unit = { Text(limits, style = stageText(16, 500), color = StageColors.Muted, modifier = Modifier.padding(top = 14.mpx)) }

    // Five rows while the draft is on (toggle, preset, server, save, test), otherwise just the
    // toggle.
    val rowCount = if (dnsEnabled) 5 else 1
    StageFullPage(listOf(stringResource(R.string.settings_group_app)), stringResource(R.string.settings_dns), pluralStringResource(R.plurals.settings_setting_count, rowCount, rowCount), onBack, modifier, rowsFocus = rowsFocus) {
        // The toggle is always first.
        val useTitle = stringResource(R.string.settings_dns_use_custom)
        // The switch follows effectiveEnabled, not the draft, so a toggled-on page with no server
        // shows the switch off and the missing-server line instead of the description.
        val useValue = SettingValue.Switch(effectiveEnabled)
        StageSettingRow(
            icon = OwnTVIcon.DNS,
            title = useTitle,
            line = if (dnsEnabled && !serverConfigured) stringResource(R.string.settings_dns_server_missing) else stringResource(R.string.settings_dns_toggle_description),
            value = useValue,
            onClick = { applyToggle(!dnsEnabled) },
            help = settingHelp(null, useTitle, dnsInfo, useValue, editing = false).copy(description = dnsInfo, notes = limitNote),
        )
        if (dnsEnabled) {
            // Segmented preset value: OK cycles to the next preset, ◀▶ steps between presets.
            val presets = DohPresets.all
            // The index is -1 when the trimmed field text equals no preset's URL exactly, so typed
            // text with another spelling selects nothing.
            val idx = presets.indexOfFirst { it.second == server.trim() }
            val presetTitle = stringResource(R.string.settings_presets)
            val presetValue = SettingValue.Segmented(presets.map { it.first }, idx)
            // Picking a preset replaces the field text and saves it at once, which also resets the
            // test.
            val pickPreset: (Int) -> Unit = { next -> server = presets[next].second; applyServer() }
            // OK goes from no match to the first preset and otherwise wraps, so with 3 presets
            // index 2 goes to 0. ◀▶ clamps without wrapping, and from no match either direction
            // lands on 0.
            StageSettingRow(
                icon = OwnTVIcon.DNS,
                title = presetTitle,
                value = presetValue,
                onClick = { pickPreset(if (idx < 0) 0 else (idx + 1) % presets.size) },
                onAdjust = { d -> pickPreset(((if (idx < 0) -1 else idx) + d).coerceIn(0, presets.size - 1)) },
                help = SettingHelp(presetTitle, dnsInfo, options = presets.map { it.first }, selected = idx, hints = settingHints(presetValue, false), notes = limitNote),
            )
            // Editable server field (DoH URL or host[:port]); submitting saves.
            StageFieldRow(
                icon = OwnTVIcon.PENCIL, label = stringResource(R.string.settings_dns_server), value = server,
                onValueChange = { server = it },
                help = SettingHelp(stringResource(R.string.settings_dns_server), dnsInfo, notes = limitNote),
                secondary = stringResource(R.string.settings_dns_server_hint),
                onSubmit = ::applyServer,
            )
            // Save action row.
            StageSettingRow(
                icon = OwnTVIcon.CHECK,
                title = stringResource(R.string.common_save),
                onClick = ::applyServer,
                help = SettingHelp(stringResource(R.string.common_save), dnsInfo, hints = settingHints(null, false), notes = limitNote),
            )
            // While a test runs, the title reads as testing.
            val testTitle = stringResource(if (dnsTest is SettingsViewModel.DnsTestState.Testing) R.string.settings_testing else R.string.settings_dns_test)
            // The test parses the current field text rather than the saved config and passes the
            // draft flag, so unsaved edits can be tested. The line shows the resolve time on
            // success, the failure text on failure, and nothing otherwise.
            StageSettingRow(
                icon = OwnTVIcon.REFRESH,
                title = testTitle,
                line = when (val t = dnsTest) {
                    is SettingsViewModel.DnsTestState.Ok -> stringResource(R.string.settings_dns_resolved, t.millis)
                    is SettingsViewModel.DnsTestState.Fail -> t.failure.displayText()
                    else -> null
                },
                onClick = { val (host, port, doh) = serverParts(); vm.testDns(dnsEnabled, host, port, doh) },
                help = SettingHelp(testTitle, dnsInfo, hints = settingHints(null, false), notes = limitNote),
            )
        }
    }
}

// The DoH URL if set, else host[:port] (port omitted when 53 or unset).
private fun dnsToServerText(c: DnsConfig): String =
    if (c.dohUrl.isNotBlank()) c.dohUrl else if (c.host.isNotBlank()) "${c.host}${if (c.port > 0 && c.port != 53) ":${c.port}" else ""}" else ""

@Composable
private fun SettingsViewModel.DnsTestFailure.displayText(): String = when (this) {
    SettingsViewModel.DnsTestFailure.ServerRequired -> stringResource(R.string.settings_dns_enter_server)
    SettingsViewModel.DnsTestFailure.ServerNotReachable -> stringResource(R.string.settings_dns_not_reachable)
    SettingsViewModel.DnsTestFailure.TimedOut -> stringResource(R.string.settings_dns_timed_out)
    SettingsViewModel.DnsTestFailure.NetworkUnreachable -> stringResource(R.string.settings_dns_network_unreachable)
    SettingsViewModel.DnsTestFailure.ConnectionRefused -> stringResource(R.string.settings_dns_connection_refused)
    is SettingsViewModel.DnsTestFailure.NoAddresses -> stringResource(R.string.settings_dns_no_addresses, host)
    is SettingsViewModel.DnsTestFailure.Unknown -> rawMessage
    SettingsViewModel.DnsTestFailure.Generic -> stringResource(R.string.settings_dns_test_failed)
}
