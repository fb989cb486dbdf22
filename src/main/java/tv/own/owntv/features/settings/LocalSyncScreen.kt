/*
 * Draws the local sync page from three LocalSyncViewModel streams: host state, paired devices and
 * status. The address and PIN fields and the chosen device are remembered locally. The host button
 * toggles between starting and stopping the server on a fixed port. While the server is listening,
 * its URLs and PIN are shown; any other non-idle state goes to StageCompanionStatus. Tapping a
 * device opens a popup whose sync and forget actions call the view model and then close it. The
 * status line shows one message for each status kind, tinted red for failures.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.sync.local.PairedDevice
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.StageCompanionStatus
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** The tint of an action that removes something. */
internal val DestructiveRed: Color @Composable get() = StageColors.Danger

/**
 * This is the port handed to startHost; the address shown on screen comes from the listening URLs.
 */
private const val LOCAL_SYNC_PORT = 8090

/**
 * Local sync page: host on this TV (address and PIN shown), pair with another device by its
 * address and PIN, and sync or forget a paired device. [onBack] null when More hosts the page.
 */
@Composable
fun LocalSyncScreen(onBack: (() -> Unit)?, modifier: Modifier = Modifier, pageTarget: FocusRequester = remember { FocusRequester() }) {
    val vm: LocalSyncViewModel = koinViewModel()
    val host by vm.host.collectAsStateWithLifecycle()
    val devices by vm.devices.collectAsStateWithLifecycle()
    val status by vm.status.collectAsStateWithLifecycle()
    // These are kept only for this composition; pair reads their current text when the button is
    // pressed.
    var address by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // A non-null device is what opens the popup below.
    var chosen by remember { mutableStateOf<PairedDevice?>(null) }
    val singletons = ComposableSingletonsLocalSyncScreenKt

    // The caller can move focus into the page through pageTarget; focusGroup keeps the rows
    // together as one focus group.
    Column(modifier.focusRequester(pageTarget).focusGroup(), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        Text(stringResource(R.string.local_sync_title), color = StageColors.Text, style = stageText(28, 700))
        // Any state other than Idle counts as hosting, so the button offers Stop in every state
        // except Idle.
        val hosting = host !is CompanionServerState.Idle
        ActionRow(stringResource(if (hosting) R.string.local_sync_stop else R.string.local_sync_host), singletons.lambda_267139010) {
            if (hosting) vm.stopHost() else vm.startHost(LOCAL_SYNC_PORT)
        }
        // The other device pairs in the app with this address and PIN; the browser's words are the companion's.
        val listening = host as? CompanionServerState.Listening
        if (listening != null) {
            Text(stringResource(R.string.local_sync_pair_with_this), color = StageColors.Muted, style = stageText(18, 500))
            // Example: URLs [a, b] and PIN 1234 give "a   b   " followed by the PIN label, then "
            // 1234".
            Text(listening.urls.joinToString("   ") + "   " + stringResource(R.string.local_sync_pin_label) + " " + listening.pin, color = StageColors.Text, style = stageText(24, 800))
        } else if (hosting) StageCompanionStatus(host)
        StageFieldRow(OwnTVIcon.PHONE, stringResource(R.string.local_sync_address), address, { address = it })
        // The number keyboard only changes input; pin stays a String.
        StageFieldRow(OwnTVIcon.PHONE, stringResource(R.string.local_sync_pin_label), pin, { pin = it }, keyboardType = KeyboardType.Number)
        // The raw field text is passed on as typed, with no trimming here.
        ActionRow(stringResource(R.string.local_sync_pair), singletons.lambda_977717121) { vm.pair(address, pin) }
        devices.forEach { device ->
            StageRow({ chosen = device }, 72.mpx) { focused ->
                singletons.lambda_12739505(focused)
                Text(device.name, Modifier.weight(1f), color = StageColors.Text, style = stageText(20, 600))
                // A lastSyncAt of 0 or below is treated as never synced; a positive value is shown
                // as a time relative to now.
                if (device.lastSyncAt > 0) {
                    Text(android.text.format.DateUtils.getRelativeTimeSpanString(device.lastSyncAt).toString(), color = StageColors.Muted, style = stageText(17, 500))
                } else {
                    singletons.lambda_916022613()
                }
                singletons.lambda_1357452239()
            }
        }
        // The when gives the text, or null for any other status, in which case no line is drawn.
        when (val s = status) {
            is LocalSyncViewModel.Status.Paired -> stringResource(R.string.local_sync_paired, s.device.name)
            is LocalSyncViewModel.Status.Synced -> stringResource(R.string.local_sync_synced, s.pending)
            is LocalSyncViewModel.Status.Failed -> stringResource(s.failure.textRes)
            LocalSyncViewModel.Status.WrongPin -> stringResource(R.string.profiles_pin_wrong)
            else -> null
        }?.let {
            // Only Failed and WrongPin get the danger tint; Paired and Synced are muted.
            val failed = status is LocalSyncViewModel.Status.Failed || status == LocalSyncViewModel.Status.WrongPin
            BackupScreenTextStyleLambda(it, if (failed) StageColors.Danger else StageColors.Muted)
        }
        // The back button only shows when the page stands alone, because More passes a null
        // onBack.
        onBack?.let { StageButton(stringResource(R.string.common_back), it) }
    }
    // The popup is drawn outside the Column and closes by setting chosen back to null.
    chosen?.let { device ->
        StagePopup(onDismiss = { chosen = null }, title = device.name, body = device.address) {
            // Each action calls the view model first and then clears chosen, so the popup closes
            // after either choice.
            ActionRow(stringResource(R.string.settings_sync_now), singletons.lambda_1567831607) { vm.sync(device); chosen = null }
            ActionRow(stringResource(R.string.local_sync_forget), singletons.lambda_255355656) { vm.forget(device); chosen = null }
        }
    }
}

/** A row with its icon and label that runs [onClick]. */
@Composable
private fun ActionRow(label: String, icon: @Composable RowScope.(Boolean) -> Unit, onClick: () -> Unit) =
    StageRow(onClick, 64.mpx) { focused ->
        icon(focused)
        // The icon is given the row's focus flag, so it can draw differently when focused.
        Text(label, color = StageColors.Text, style = stageText(20, 600))
    }
