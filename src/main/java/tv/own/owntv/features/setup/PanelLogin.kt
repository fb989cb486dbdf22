/*
 * Fetches a JSON list of servers from the panel, checks each entry and turns it into PanelServer
 * values, then shows a TV login form where the user picks one of those servers and enters a
 * username and password. loadPanelServers does the network read off the main thread and hands the
 * text to parsePanelServers, which throws on the first bad entry. Onboarding runs that load in a
 * LaunchedEffect keyed on a reload counter, so the Refresh button only has to bump the counter.
 * Submitting starts an import through the SetupViewModel. While the import runs, the form is
 * swapped for ImportProgressStep until the import succeeds, is cancelled or is retried.
 */
package tv.own.owntv.features.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.koin.compose.viewmodel.koinViewModel
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import tv.own.owntv.R
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.features.panel.PanelConnection
import tv.own.owntv.features.settings.PickerDialog
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.theme.mpx

/**
 * Runs on Dispatchers.IO and either returns a non-empty list or throws. Any status other than 200
 * fails, and that includes a redirect, since redirects are not followed.
 */
internal suspend fun loadPanelServers(): List<PanelServer> = withContext(Dispatchers.IO) {
    val connection = (URL(PanelConnection.dnsUrl).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
        // Redirects are not followed.
        instanceFollowRedirects = false
        setRequestProperty("Accept", "application/json")
    }
    try {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IllegalStateException("Panel unavailable. Check your connection and try Refresh servers.")
        }
        // The body is read with a size cap.
        val json = connection.inputStream.use { input ->
            val body = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check comes before the write, so the body never grows past 262_144 bytes.
                // For example, with 260_000 bytes already stored, a 4096-byte read makes 264_096,
                // and that throws instead of being appended.
                if (body.size() + read > 262_144) {
                    throw IllegalStateException("Panel response is too large.")
                }
                body.write(buffer, 0, read)
            }
            body.toString(Charsets.UTF_8.name())
        }
        parsePanelServers(json)
    } finally {
        // Runs whether parsing succeeded or threw, so the connection is released on every path.
        connection.disconnect()
    }
}

/**
 * Expects an object whose "dns" field is an array. A missing field, a wrong type or malformed JSON
 * throws from org.json. Every check throws instead of skipping the row, so one bad enabled row
 * rejects the whole list.
 */
internal fun parsePanelServers(text: String): List<PanelServer> {
    val rows = JSONObject(text).getJSONArray("dns")
    val servers = mutableListOf<PanelServer>()
    for (index in 0 until rows.length()) {
        val row = rows.getJSONObject(index)
        // Rows with no "enabled" field count as enabled. Only an explicit false skips the row, and
        // a skipped row is not validated at all.
        if (!row.optBoolean("enabled", true)) continue
        // trimEnd removes every trailing slash, so an address ending in "//" loses both.
        val url = row.getString("url").trim().trimEnd('/')
        val uri = URI(url)
        // Only http(s) addresses with a host and no user info, query or fragment.
        check(
            uri.scheme in listOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        ) { "Panel contains an invalid server address." }
        val name = row.getString("name").trim()
        check(name.isNotEmpty()) { "Panel contains a server without a name." }
        // A missing or blank user_agent falls back to "Mozilla/5.0". A value longer than 256
        // characters, or one containing a line break, fails the whole list.
        val userAgent = row.optString("user_agent", "Mozilla/5.0").trim().ifEmpty { "Mozilla/5.0" }
        check(userAgent.length <= 256 && '\r' !in userAgent && '\n' !in userAgent) {
            "Invalid player user-agent"
        }
        // When a row has no "id", the cleaned url becomes its id, so two id-less rows with the
        // same url end up with the same id.
        servers += PanelServer(row.optString("id", url), name, url, userAgent)
    }
    // This guarantees callers a non-empty list, which the servers.first() call in Onboarding
    // relies on.
    if (servers.isEmpty()) {
        throw IllegalStateException("No servers are enabled in the panel. Contact your provider, then refresh.")
    }
    return servers
}

/**
 * Panel login: pick one of the panel's servers, sign in with Xtream
 * credentials, then follow the import progress.
 */
@Composable
fun Onboarding(
    firstRun: Boolean,
    onDone: (Long) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val vm: SetupViewModel = koinViewModel()

    // This is saveable, so a recreated screen goes straight back to the progress view. password is
    // only remembered, so it is lost when the screen is recreated, and servers is reloaded from
    // the panel.
    var importing by rememberSaveable { mutableStateOf(false) }

    var servers by remember { mutableStateOf<List<PanelServer>>(emptyList()) }
    var selectedId by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var panelLoading by remember { mutableStateOf(true) }
    var reload by remember { mutableIntStateOf(0) }
    var showsServerPicker by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val importState by vm.state.collectAsStateWithLifecycle()
    val progress by vm.progress.collectAsStateWithLifecycle()
    val selected = servers.firstOrNull { it.id == selectedId }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // A missing server, a blank username or an empty password shows the error message. Valid input
    // is silently ignored while servers are loading or an import is already running. The username
    // is trimmed, but the password is sent exactly as typed.
    val submit: () -> Unit = {
        val server = selected
        if (server != null && username.isNotBlank() && password.isNotEmpty()) {
            if (!panelLoading && !importing) {
                keyboard?.hide()
                focusManager.clearFocus()
                error = null
                // The SetupViewModel is reset before importing is set to true. The success effect
                // below watches both values.
                vm.reset()
                importing = true
                vm.startPanelXtream(server.name, server.url, username.trim(), password, server.userAgent)
            }
        } else {
            error = context.getString(R.string.panel_choose_a_server_and_enter_your_username_and_password)
        }
    }

    // Runs on first composition and again each time reload changes. The list and the error are
    // cleared first, so the picker cannot open on stale servers.
    LaunchedEffect(reload) {
        panelLoading = true
        error = null
        servers = emptyList()
        error = try {
            servers = loadPanelServers()
            // A saved selection is kept when its id is still in the new list. Otherwise the first
            // server is chosen.
            if (selectedId !in servers.map { it.id }) selectedId = servers.first().id
            null
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Exception) {
            context.getString(R.string.panel_unable_to_load_servers_check_your_internet_connection_and_panel_s)
        } finally {
            panelLoading = false
        }
    }

    LaunchedEffect(importing) {
        // Put focus back on the server button once the form is shown again.
        if (!importing) runCatching { focus.requestFocus() }
    }

    // Finish once the import started from this screen has succeeded.
    LaunchedEffect(importState, importing) {
        // The importing check means a Success state left over from some other import cannot finish
        // this screen on its own. The password is cleared before handing control to onDone.
        if (importing && importState is SourceImporter.ImportState.Success) {
            password = ""
            vm.finish(onDone)
        }
    }

    // While importing, only the progress step is composed. The early return also leaves out the
    // BackHandler and the picker dialog.
    if (importing) {
        ImportProgressStep(
            state = importState,
            progress = progress,
            serverName = selected?.name,
            onFinished = {
                password = ""
                vm.finish(onDone)
            },
            onManage = {
                password = ""
                vm.finish(onDone)
            },
            onTryAgain = {
                vm.reset()
                importing = false
            },
            onCancel = {
                vm.cancelImport()
                importing = false
            },
            onContinueInBackground = {
                password = ""
                vm.continueInBackground(onDone)
            },
        )
        return
    }

    // Back cancels the login, except on first run where there is nothing to return to.
    BackHandler(enabled = !firstRun) { onCancel() }
    Box(
        modifier
            .fillMaxSize()
            .background(Color(0xFF071211)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .widthIn(max = 820.mpx)
                .fillMaxWidth()
                .background(Color(0xFF10221F), RoundedCornerShape(24.dp))
                .border(1.dp, Color(0xFF294A44), RoundedCornerShape(24.dp))
                .padding(40.mpx),
            verticalArrangement = Arrangement.spacedBy(18.mpx)
        ) {
            Text("OwnTV", color = Color(0xFF51DAC5), fontSize = 16.sp)
            Text(context.getString(R.string.panel_xtream_login), color = Color(0xFFEDF7F4), fontSize = 28.sp)
            Text(
                text = context.getString(R.string.panel_choose_your_service_and_sign_in),
                color = Color(0xFFA6BCB6), fontSize = 14.sp
            )
            // The label shows the loading text until servers arrive, then either the selected name
            // or a prompt, followed by a down arrow. A click opens the picker only once a
            // non-empty list is loaded.
            StageButton(
                label = if (panelLoading) context.getString(R.string.panel_loading_servers) else
                    (selected?.name ?: context.getString(R.string.panel_choose_a_server)) + "  ▾",
                onClick = { if (!panelLoading && servers.isNotEmpty()) showsServerPicker = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                icon = OwnTVIcon.DNS
            )
            // The keyboard action on the username field moves focus to the password field. On the
            // password field, the same action submits the form.
            LoginField(context.getString(R.string.panel_username), username, { username = it }, usernameFocus, false, onNext = { passwordFocus.requestFocus() })
            LoginField(context.getString(R.string.panel_password), password, { password = it }, passwordFocus, true, onNext = submit)
            error?.let { Text(it, color = Color(0xFFFFB4AB), fontSize = 13.sp) }
            StageButton(
                label = context.getString(R.string.panel_log_in),
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                icon = OwnTVIcon.PLAY,
                primary = true
            )
            StageButton(
                label = context.getString(R.string.panel_refresh_servers),
                onClick = { if (!panelLoading) reload++ },
                modifier = Modifier.fillMaxWidth(),
                icon = OwnTVIcon.REFRESH,
                fontSize = 17,
                height = 48.mpx
            )
        }
    }
    if (showsServerPicker) {
        // The picker gets id/name pairs and returns the chosen id. Choosing a server or dismissing
        // the dialog both close it.
        PickerDialog(
            context.getString(R.string.panel_choose_server),
            servers.map { it.id to it.name },
            selectedId,
            { selectedId = it; showsServerPicker = false },
            { showsServerPicker = false }
        )
    }
}

/**
 * A single-line text field with a label above it. The password flag switches three things
 * together: the keyboard type, the IME action (Done instead of Next) and the masking. onNext is
 * wired to both onDone and onNext, so either keyboard action reaches the caller.
 */
@Composable
fun LoginField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    focus: FocusRequester,
    password: Boolean,
    onNext: () -> Unit
) {
    // Tracks whether the field or anything inside it has focus, and only drives the border colour.
    var focused by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Color(0xFFA6BCB6), fontSize = 14.sp)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                imeAction = if (password) ImeAction.Done else ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onDone = { onNext() }, onNext = { onNext() }),
            visualTransformation = if (password) {
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            cursorBrush = SolidColor(Color(0xFF51DAC5)),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .onFocusChanged { focused = it.hasFocus }
                .background(Color(0xFF081713), RoundedCornerShape(10.dp))
                .border(
                    1.dp,
                    if (focused) Color(0xFF51DAC5) else Color(0xFF42665E),
                    RoundedCornerShape(10.dp)
                )
                .padding(12.dp)
        )
    }
}
