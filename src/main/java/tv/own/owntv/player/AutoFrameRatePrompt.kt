package tv.own.owntv.player

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import tv.own.owntv.R
import tv.own.owntv.core.ui.findActivity
import tv.own.owntv.ui.stage.StageConfirm

/** How long the content has to keep playing before the offer appears. */
private const val SETTLE_MS = 8_000L

/**
 * Offers to turn on auto frame rate when the display could switch to a refresh rate that
 * suits the content's [fps] better. The offer is withdrawn and re-evaluated whenever
 * [fps], [afrEnabled] or [alreadyPrompted] change, and appears only after [SETTLE_MS].
 *
 * [alreadyPrompted] is the caller's gate: while it is true, no offer is made.
 */
@Composable
fun AutoFrameRatePrompt(
    fps: Float?,
    afrEnabled: Boolean,
    alreadyPrompted: Boolean,
    onEnable: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // (current Hz, target Hz), both measured before the settle delay.
    val offer = remember { mutableStateOf<Pair<Float, Float>?>(null) }

    // A change of any key cancels the running effect, including a pending delay, and starts it
    // again.
    LaunchedEffect(fps, afrEnabled, alreadyPrompted) {
        // Cleared first so a key change withdraws an offer already on screen at once.
        offer.value = null
        if (afrEnabled || alreadyPrompted) return@LaunchedEffect
        // Only offered on Android 12 (API 31) and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@LaunchedEffect
        val f = fps ?: return@LaunchedEffect
        if (f <= 0f) return@LaunchedEffect
        val activity = context.findActivity() ?: return@LaunchedEffect
        // No offer when the display has no better refresh rate for this content.
        val target = FrameRateController.betterRefreshRateFor(activity, f) ?: return@LaunchedEffect
        val current = FrameRateController.currentRefreshRate(activity) ?: return@LaunchedEffect
        // If the keys change or the prompt leaves composition during this wait, no offer appears.
        // The rates shown are those measured before the wait.
        delay(SETTLE_MS)
        offer.value = Pair(current, target)
    }

    // Nothing is shown until an offer exists.
    val (current, target) = offer.value ?: return
    StageConfirm(
        title = stringResource(R.string.player_frame_rate_prompt_title),
        body = stringResource(
            R.string.player_frame_rate_prompt_description,
            fps?.roundToInt() ?: 0,
            current.roundToInt(),
            target.roundToInt(),
        ),
        confirm = stringResource(R.string.player_frame_rate_turn_on),
        onConfirm = onEnable,
        onCancel = onDismiss,
        cancel = stringResource(R.string.settings_not_now),
    )
}
