/*
 * Edits the HTTP proxy. Five stored values are read from the view model's settings, copied into
 * local text fields, and written back through saveProxy. The switch, every field's submit and the
 * Save row all call the local save, which sends the text as currently typed. The test row sends
 * that same text to testProxy without saving, and shows the outcome as the row's line.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * The HTTP proxy page (`tab_NETWORK`): the switch, the proxy's host, port, user and password, Save,
 * and a test that sends one request through the proxy as typed and shows its round trip or error.
 */
@Composable
fun ProxySettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: SettingsViewModel = koinViewModel()
    // The values passed to collectAsStateWithLifecycle hold until the store first emits: off,
    // empty text and port 0.
    val enabled by vm.settings.proxyEnabled.collectAsStateWithLifecycle(false)
    val savedHost by vm.settings.proxyHost.collectAsStateWithLifecycle("")
    val savedPort by vm.settings.proxyPort.collectAsStateWithLifecycle(0)
    val savedUser by vm.settings.proxyUser.collectAsStateWithLifecycle("")
    val savedPassword by vm.settings.proxyPassword.collectAsStateWithLifecycle("")
    // The editable copies start empty. The effect below fills them once the stored values arrive.
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null shows no line under the test row. A click sets it to the testing text, then to the
    // outcome.
    var result by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The fields follow what is stored, as the DNS page's do; a save or reset replaces unsaved text.
    LaunchedEffect(savedHost, savedPort, savedUser, savedPassword) {
        // Runs again whenever any stored value changes, so unsaved typing is overwritten. A port
        // of 0 or less shows as an empty field: stored 0 gives "", stored 8080 gives "8080".
        host = savedHost; port = if (savedPort > 0) "$savedPort" else ""; user = savedUser; password = savedPassword
    }
    // A blank host saves the proxy as off even when on is true. A port that doesn't parse, such as
    // "" or "80a", is saved as 0. The password is sent untrimmed, unlike the other fields.
    fun save(on: Boolean) = vm.saveProxy(on && host.isNotBlank(), host.trim(), port.trim().toIntOrNull() ?: 0, user.trim(), password)

    val title = stringResource(R.string.settings_proxy)
    // One help card, from the network key, is shared by every row on this page.
    val help = settingHelp("tab_NETWORK", title, null, null)
    val testing = stringResource(R.string.settings_testing)
    StageFullPage(listOf(stringResource(R.string.settings_group_app)), title, null, onBack, modifier) {
        // Toggling sends the opposite of the stored switch together with whatever text is typed,
        // so it also saves unsaved field edits.
        StageSettingRow(
            icon = OwnTVIcon.NETWORK, title = title, line = stringResource(R.string.settings_line_proxy),
            value = SettingValue.Switch(enabled), onClick = { save(!enabled) }, help = help,
        )
        // Submitting any one field saves all four fields under the current switch state.
        StageFieldRow(OwnTVIcon.PENCIL, stringResource(R.string.settings_proxy_host), host, { host = it }, help = help, onSubmit = { save(enabled) })
        StageFieldRow(OwnTVIcon.PENCIL, stringResource(R.string.settings_proxy_port), port, { port = it }, help = help, keyboardType = KeyboardType.Number, onSubmit = { save(enabled) })
        StageFieldRow(OwnTVIcon.PERSON, stringResource(R.string.settings_proxy_user), user, { user = it }, help = help, onSubmit = { save(enabled) })
        StageFieldRow(OwnTVIcon.PERSON, stringResource(R.string.setup_password), password, { password = it }, help = help, keyboardType = KeyboardType.Password, onSubmit = { save(enabled) })
        StageSettingRow(icon = OwnTVIcon.CHECK, title = stringResource(R.string.common_save), onClick = { save(enabled) }, help = help)
        val reached = stringResource(R.string.settings_proxy_reached)
        StageSettingRow(
            icon = OwnTVIcon.REFRESH, title = stringResource(R.string.settings_proxy_test), line = result,
            onClick = {
                result = testing
                scope.launch {
                    // Tests the typed values, not the stored ones. Success puts the round-trip
                    // milliseconds into the reached text. Failure shows the exception's message,
                    // or its toString when there is no message. The launch runs in this
                    // composable's scope and ends if the page leaves composition.
                    result = vm.testProxy(host.trim(), port.trim().toIntOrNull() ?: 0, user.trim(), password)
                        .fold({ reached.format(it) }, { it.message ?: it.toString() })
                }
            },
            help = help,
        )
    }
}
