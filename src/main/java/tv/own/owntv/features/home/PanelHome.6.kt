package tv.own.owntv.features.home

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.own.owntv.R
import tv.own.owntv.features.panel.PanelHubActivity
import tv.own.owntv.ui.stage.StageButton

@Composable
fun PanelSportsEntry(
    onSearch: (String) -> Unit,
    onChildFocused: () -> Unit,
    onPlayChannel: (channelId: Long) -> Unit = {},
    onEntryHook: (((() -> Boolean)) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val first = remember { FocusRequester() }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val channelId = result.data?.getLongExtra("channel_id", -1L) ?: -1L
        // A positive channel id wins over any search text; a missing result or id of zero or below
        // falls through to a non-blank search, and an empty result does nothing.
        if (channelId > 0) onPlayChannel(channelId)
        else result.data?.getStringExtra("search")?.takeIf { it.isNotBlank() }?.let(onSearch)
    }
    // Keyed on Unit, so the hub opens once when the panel enters composition, not on
    // recomposition; the button reopens it.
    LaunchedEffect(Unit) { context.openSportsHub(launcher) }
    DisposableEffect(onEntryHook) {
        // Lets the caller move focus onto the panel's button; reports whether the request went through.
        onEntryHook?.invoke {
            // A requester not yet attached to the button throws, which is reported as false.
            runCatching { first.requestFocus() }.isSuccess
        }
        // After disposal the caller's hook always reports false instead of reaching a requester
        // whose button is gone.
        onDispose { onEntryHook?.invoke { false } }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(80.dp)
            .onFocusChanged { if (it.hasFocus) onChildFocused() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        PanelLabel(stringResource(R.string.panel_sports_guide), fontSize = 28.sp)
        PanelLabel(
            stringResource(R.string.panel_fixtures_and_channels_from_your_sports_feed),
            fontSize = 16.sp
        )
        StageButton(
            stringResource(R.string.panel_open_sports_guide),
            onClick = { context.openSportsHub(launcher) },
            modifier = Modifier.focusRequester(first)
        )
    }
}

private fun Context.openSportsHub(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    launcher.launch(
        Intent(this, PanelHubActivity::class.java)
            .putExtra("mode", "sports")
    )
}
