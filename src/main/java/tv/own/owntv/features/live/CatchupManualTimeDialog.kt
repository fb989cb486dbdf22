/*
 * A Compose popup for choosing a day, hour and minute inside a catch-up archive window, which
 * reports the choice as an offset in seconds. The selection is a single remembered
 * CatchupJumps.Point. Each wheel press goes through nudge, which builds a new point and clamps it
 * to the archive before storing it. The Play button turns the current point into an offset with
 * offsetSecOf. Cancel and dismissal only call onDismiss.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import java.util.TimeZone
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.live.CatchupJumps
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.TimeWheel
import tv.own.owntv.ui.components.twoDigits
import tv.own.owntv.ui.format.rememberBestDateFormatter
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Popup para escolher dia, hora e minuto exatos dentro da janela de catch-up.
 */
@Composable
fun CatchupManualTimeDialog(
    windowSec: Int,
    onPick: (offsetSec: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // This is captured once, so the starting point, the displayed date and the final offset all
    // use the same "now", even if the dialog stays open for minutes.
    val nowMs = remember { System.currentTimeMillis() }
    val zone = remember { TimeZone.getDefault() }
    val formatDay = rememberBestDateFormatter("EEEMMMd")

    // Inicia em agora-1h, ajustado à janela do arquivo.
    var point by remember {
        // The starting point is the instant 3600 s before nowMs, converted to a point in the
        // default zone and then clamped into the window.
        mutableStateOf(
            CatchupJumps.clampToArchive(
                CatchupJumps.pointAt(CatchupJumps.instantFor(3600, nowMs), nowMs, zone),
                nowMs, zone, windowSec,
            ),
        )
    }
    // This is the largest allowed daysAgo. Because the range starts at 0, it holds selectableDays
    // values in total.
    val maxDaysAgo = remember(windowSec) { CatchupJumps.selectableDays(windowSec) - 1 }

    // Days stop at 0 and maxDaysAgo, while hour and minute wrap. Adding 24 or 60 keeps Kotlin's %
    // non-negative: hour 0 minus 1 gives (0-1+24)%24 = 23. Wrapping does not carry, so minute 59
    // plus 1 becomes 0 and the hour stays the same.
    fun nudge(
        deltaDays: Int = 0,
        deltaHours: Int = 0,
        deltaMinutes: Int = 0,
    ) {
        val next = CatchupJumps.Point(
            daysAgo = (point.daysAgo + deltaDays).coerceIn(0, maxDaysAgo),
            hour = (point.hour + deltaHours + 24) % 24,
            minute = (point.minute + deltaMinutes + 60) % 60,
        )
        // A day, hour and minute that are each in range can still form an instant outside the
        // archive, so the combined point is clamped again.
        point = CatchupJumps.clampToArchive(next, nowMs, zone, windowSec)
    }

    // Foca o primeiro rodinho ao abrir.
    val dayFocus = remember { FocusRequester() }
    // runCatching swallows the failure requestFocus throws if the requester is not yet attached to
    // a node.
    LaunchedEffect(Unit) { delay(60); runCatching { dayFocus.requestFocus() } }

    StagePopup(
        title = stringResource(R.string.content_catchup_jump_exact),
        onDismiss = onDismiss,
        body = stringResource(R.string.content_catchup_jump_hint),
        width = 760.mpx,
        buttons = {
            StageButton(
                label = stringResource(R.string.common_cancel),
                onClick = onDismiss,
                height = 56.mpx,
                fontSize = 19,
            )
            StageButton(
                label = stringResource(R.string.content_play),
                onClick = { onPick(CatchupJumps.offsetSecOf(point, nowMs, zone)) },
                icon = OwnTVIcon.PLAY,
                height = 56.mpx,
                fontSize = 19,
                primary = true,
            )
        },
    ) {
        // Rodinhos de dia, hora e minuto; a coluna de dias é mais larga para caber a data.
        Row(
            modifier = Modifier.fillMaxWidth().focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(12.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is the formatted instant of the whole point. onDown lowers daysAgo and
            // onUp raises it.
            TimeWheel(value = formatDay(CatchupJumps.instantOf(point, nowMs, zone)),
                onDown = { nudge(deltaDays = -1) },
                onUp = { nudge(deltaDays = 1) },
                modifier = Modifier.weight(1.6f).focusRequester(dayFocus))
            // Unlike the day wheel, the hour and minute wheels add on onDown and subtract on onUp.
            TimeWheel(value = twoDigits(point.hour),
                onDown = { nudge(deltaHours = 1) },
                onUp = { nudge(deltaHours = -1) },
                modifier = Modifier.weight(1.0f))
            Text(":", style = stageText(size = 30, weight = 800), color = StageColors.Muted)
            TimeWheel(value = twoDigits(point.minute),
                onDown = { nudge(deltaMinutes = 1) },
                onUp = { nudge(deltaMinutes = -1) },
                modifier = Modifier.weight(1.0f))
        }
    }
}
