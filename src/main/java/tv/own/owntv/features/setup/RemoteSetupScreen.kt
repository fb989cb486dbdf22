/*
 * Shows the TV page where a phone connects to a local companion server to send setup data. On
 * first composition it starts the listener on port 8089 only if the state is Idle, moves focus to
 * the rows, and forwards every incoming payload to the callback. It stops the listener when the
 * page leaves composition. The rows show a status derived from the server state, plus an action
 * that restarts the listener. The side panel adds a QR code, URLs and the PIN only while the state
 * is Listening.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.R
import tv.own.owntv.core.companion.CompanionPayload
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingPanelHeading
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFullPage
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.companionLockedText
import tv.own.owntv.ui.components.displayText
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

/**
 * The caller owns the server: state and payloads come in, and start and stop requests go out
 * through the callbacks. Nothing here changes the state directly.
 */
@Composable
fun RemoteSetupScreen(
    state: CompanionServerState,
    payloads: Flow<CompanionPayload>,
    onStartListener: (Int) -> Unit,
    onStopListener: () -> Unit,
    onPayloadReceived: (CompanionPayload) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val rowsFocus = remember { FocusRequester() }
    // Runs once per entry into composition and reads the state from that moment. If the server is
    // already Starting, Listening, Locked or Failed, it is not started again.
    LaunchedEffect(Unit) {
        if (state == CompanionServerState.Idle) onStartListener(8089)
        // requestFocus throws if the requester is not yet attached to a focusable node, so a
        // failure here is swallowed rather than crashing the page.
        runCatching { rowsFocus.requestFocus() }
    }
    // Keyed on the flow instance, so passing a different flow cancels the old collection and
    // starts collecting the new one.
    LaunchedEffect(payloads) { payloads.collect(onPayloadReceived) }
    // Pairs with the start above so the listener is stopped whenever this page is disposed,
    // including on back navigation.
    DisposableEffect(Unit) { onDispose(onStopListener) }

    // One help object is shared by both rows. It has an empty title, the remote note as its body,
    // and a single back-key hint.
    val help = SettingHelp(
        title = "",
        body = stringResource(R.string.settings_remote_details_note),
        hints = listOf(
            stringResource(R.string.common_back) to
                stringResource(R.string.settings_key_stop_back)
        )
    )
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.setup_add_source)),
        title = stringResource(R.string.setup_from_phone),
        subtitle = "",
        rowsFocus = rowsFocus,
        panel = { RemotePanel(state = state) },
        onBack = onBack,
        modifier = modifier,
        scrollable = false
    ) {
        // The second value marks error states. For example, Locked gives the locked text with
        // true, and Listening gives the waiting text with false.
        val (status: String, statusFailed: Boolean) = when (state) {
            CompanionServerState.Idle, CompanionServerState.Starting ->
                stringResource(R.string.setup_opening) to false
            is CompanionServerState.Listening ->
                stringResource(R.string.settings_remote_nothing_yet) to false
            CompanionServerState.Locked -> companionLockedText() to true
            is CompanionServerState.Failed -> state.failure.displayText() to true
        }
        // In error states the value slot is null, so no accent dot is drawn. Otherwise a 10-mpx
        // accent circle is shown. The click action is empty.
        StageSettingRow(
            OwnTVIcon.PHONE,
            stringResource(R.string.settings_remote_waiting),
            status,
            if (statusFailed) null else SettingValue.Custom {
                Box(
                    Modifier
                        .size(10.mpx)
                        .clip(CircleShape)
                        .background(stageAccent.accent)
                )
            },
            {},
            help = help
        )
        StageSettingRow(
            OwnTVIcon.REFRESH,
            stringResource(R.string.settings_remote_new_pin),
            stringResource(R.string.settings_line_remote_new_pin),
            null,
            {
                // Stops before starting again on the same port 8089. Any new PIN or URLs reach
                // this page only through the state parameter.
                onStopListener()
                onStartListener(8089)
            },
            help = help
        )
    }
}

@Composable
private fun RemotePanel(state: CompanionServerState) {
    SettingPanelHeading(text = stringResource(R.string.settings_remote_scan))
    // Any state other than Listening returns right after the heading, so the QR code, URLs, PIN
    // and the trailing spacer are all skipped.
    val listening = state as? CompanionServerState.Listening ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(24.mpx), verticalAlignment = Alignment.CenterVertically) {
        // The QR image is optional. When it is null, only the text column is shown.
        listening.qr?.let { qr ->
            Box(
                modifier = Modifier
                    .size(200.mpx)
                    .clip(RoundedCornerShape(18.mpx))
                    .background(Color.White)
                    .padding(12.mpx)
            ) {
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = stringResource(R.string.common_qr_code_companion_url),
                    contentScale = ContentScale.Fit
                )
            }
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                text = stringResource(R.string.settings_remote_or_open),
                color = panelText,
                style = stageText(17, 500)
            )
            // Each URL gets its own line. An empty list leaves only the prompt above the PIN.
            listening.urls.forEach { url ->
                Text(
                    text = url,
                    modifier = Modifier.padding(top = 4.mpx),
                    color = StageColors.Text,
                    style = stageText(21, 800)
                )
            }
            Row(
                modifier = Modifier.padding(top = 6.mpx),
                horizontalArrangement = Arrangement.spacedBy(8.mpx),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.local_sync_pin_label),
                    color = panelText,
                    style = stageText(17, 500)
                )
                Text(
                    text = listening.pin,
                    color = stageAccent.accent,
                    style = stageText(30, 800, letterSpacing = 0.4.em)
                )
            }
        }
    }
    // Bottom spacing after the panel content, reached only in the Listening case.
    Box(Modifier.size(18.mpx))
}

/**
 * A composable getter because stageTone is called during composition. The colour is computed on
 * each read, not stored.
 */
private val panelText: Color
    @Composable get() = stageTone(Color(0xFFD3DCD8), StageColors.Body)
