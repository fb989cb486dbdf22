/*
 * Account page for the subtitle service, switching between a sign-out row and the sign-in fields
 * by whether the account holds a token. Username and password live only in this composition and go
 * straight to the model's signIn, from the password field's submit or the sign-in row. The API key
 * and server address are edited in drafts that follow the stored values and are saved on submit.
 * Below the sign-in row, the model's last sign-in error takes precedence over the signed-out or
 * session-expired text.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon

/** The subtitle service account page: sign in or out, the API key and the server address. */
@Composable
fun OpenSubtitlesAccountScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm: OpenSubtitlesViewModel = koinViewModel()
    val account by vm.account.collectAsStateWithLifecycle()
    val apiKey by vm.apiKey.collectAsStateWithLifecycle()
    val serverUrl by vm.serverUrl.collectAsStateWithLifecycle()
    val signInError by vm.signInError.collectAsStateWithLifecycle()
    // Remembered without a key, so the credentials are kept across recomposition but dropped when
    // the page leaves composition; this screen stores them nowhere.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on the stored value: when the model emits a new key the draft is replaced, discarding
    // unsaved edits.
    var keyDraft by remember(apiKey) { mutableStateOf(apiKey) }
    var urlDraft by remember(serverUrl) { mutableStateOf(serverUrl) }
    val rowsFocus = remember { FocusRequester() }
    // Focus goes to the rows once; runCatching keeps a requester that is not attached yet from
    // throwing.
    LaunchedEffect(Unit) { runCatching { rowsFocus.requestFocus() } }
    val info = stringResource(R.string.settings_open_subtitles_description)
    // Signed in means only that a token is present; the username may still be null, hence orEmpty
    // below.
    val signedIn = account.token != null

    StageFullPage(listOf(stringResource(R.string.settings_group_sound_subtitles)), stringResource(R.string.settings_open_subtitles), stringResource(R.string.settings_line_open_subtitles), onBack, modifier, rowsFocus = rowsFocus) {
        if (signedIn) {
            val title = stringResource(R.string.settings_open_subtitles_sign_out)
            StageSettingRow(
                icon = OwnTVIcon.PERSON,
                title = title,
                line = stringResource(R.string.settings_open_subtitles_signed_in_as, account.username.orEmpty()),
                onClick = { vm.signOut() },
                help = SettingHelp(title, info),
            )
        } else {
            StageFieldRow(
                icon = OwnTVIcon.PERSON, label = stringResource(R.string.setup_username), value = username,
                onValueChange = { username = it }, help = SettingHelp(stringResource(R.string.setup_username), info),
            )
            // Submitting the password field signs in just like the sign-in row, so the remote's OK
            // can finish the form from here.
            StageFieldRow(
                icon = OwnTVIcon.PENCIL, label = stringResource(R.string.setup_password), value = password,
                onValueChange = { password = it }, help = SettingHelp(stringResource(R.string.setup_password), info),
                keyboardType = KeyboardType.Password,
                onSubmit = { vm.signIn(username, password) },
            )
            val title = stringResource(R.string.settings_open_subtitles_sign_in)
            // A failed sign-in shows why under the row; an expired session asks for a new one.
            StageSettingRow(
                icon = OwnTVIcon.CHECK,
                title = title,
                line = signInError ?: stringResource(
                    if (account.sessionExpired) R.string.player_subtitles_session_expired else R.string.settings_open_subtitles_signed_out,
                ),
                onClick = { vm.signIn(username, password) },
                help = SettingHelp(title, info),
            )
        }
        // The key is trimmed by the model before it is stored.
        StageFieldRow(
            icon = OwnTVIcon.PENCIL, label = stringResource(R.string.settings_api_key), value = keyDraft,
            onValueChange = { keyDraft = it }, help = SettingHelp(stringResource(R.string.settings_api_key), info),
            onSubmit = { vm.setApiKey(keyDraft) },
        )
        // The model trims the address before storing it.
        StageFieldRow(
            icon = OwnTVIcon.DNS, label = stringResource(R.string.setup_server_url), value = urlDraft,
            onValueChange = { urlDraft = it }, help = SettingHelp(stringResource(R.string.setup_server_url), info),
            onSubmit = { vm.setServerUrl(urlDraft) },
        )
    }
}
