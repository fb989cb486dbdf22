/*
 * Shows a full-screen recovery panel with a title, a reassurance line, an optional detail message,
 * a retry button, a backup hint and a reset button. The retry button takes focus when the screen
 * first appears. Reset needs two presses: a remembered flag arms it first, and only the second
 * press calls onResetData.
 */
package tv.own.owntv.features.recovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import tv.own.owntv.R

@Composable
fun DatabaseRecoveryScreen(message: String?, onRetry: () -> Unit, onResetData: () -> Unit) {
    // Starts false, so the first reset press only arms the confirmation. It is kept across
    // recompositions and starts false again if the screen leaves composition.
    var confirmingReset by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // The Unit key means this runs once when the screen enters composition. runCatching swallows
    // any exception from requestFocus, so the screen still shows without the initial focus.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B0B0D)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 760.dp).padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                stringResource(R.string.recovery_title),
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.recovery_data_safe_full),
                color = Color(0xFFCFCFD6),
                fontSize = 18.sp,
            )
            // A null, empty or whitespace-only message adds no line.
            if (!message.isNullOrBlank()) {
                Text(
                    message,
                    color = Color(0xFF8A8A94),
                    fontSize = 14.sp,
                )
            }
            // This is the only element attached to the focus requester, so a remote lands on retry
            // first.
            Button(
                onClick = onRetry,
                modifier = Modifier.focusRequester(focus),
            ) {
                Text(stringResource(R.string.recovery_retry))
            }
            Text(
                stringResource(R.string.recovery_backup_hint),
                color = Color(0xFF8A8A94),
                fontSize = 14.sp,
            )
            // The first press sets confirmingReset and switches the label. The second press calls
            // onResetData. Nothing clears the flag, so once armed it stays armed while the screen
            // is shown.
            Button(
                onClick = {
                    if (confirmingReset) onResetData() else confirmingReset = true
                },
            ) {
                Text(
                    stringResource(
                        if (confirmingReset) R.string.recovery_confirm_reset
                        else R.string.recovery_reset,
                    ),
                )
            }
        }
    }
}
