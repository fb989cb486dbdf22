/*
 * Shows a banner while the guide sync runs, with its programme count, or a failure message after
 * it fails.
 */
package tv.own.owntv.features.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text

import org.koin.compose.koinInject

import tv.own.owntv.R

@Composable
fun PanelGuideStatus(modifier: Modifier = Modifier) {
    val sync = koinInject<PanelGuideSync>()
    // Collection pauses while the lifecycle is below started.
    val state by sync.state.collectAsStateWithLifecycle()
    // Hidden when idle; running wins over failed if both are set.
    if (!state.running && !state.failed) return
    val text = if (state.running) {
        stringResource(R.string.panel_guide_loading, state.programmes)
    } else {
        stringResource(R.string.panel_guide_failed)
    }
    Text(
        text = text,
        modifier = modifier
            .background(Color(0xFF14372A))
            .padding(14.dp),
        color = Color(0xFFD8F7E8),
    )
}
