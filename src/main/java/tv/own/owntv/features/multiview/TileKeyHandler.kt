package tv.own.owntv.features.multiview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Handles a tile's menu / centre-key interactions for one specific tile index.
internal class TileKeyHandler(
    private val onMenu: () -> Unit,
    private val tile: MultiviewTile,
    private val onPickChannel: () -> Unit,
    private val state: MultiviewState,
    private val index: Int,
    private val okDownAt: MutableState<Long>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = when {
        (event.key == Key.Menu && event.type == KeyEventType.KeyDown) -> {
            onMenu(); true
        }

        (event.key == Key.DirectionCenter || event.key == Key.Enter) -> when (event.type) {
            KeyEventType.KeyDown -> {
                // Only the first KeyDown stores the time, so key auto-repeat cannot restart the
                // hold timer.
                if (okDownAt.value == 0L) okDownAt.value = System.currentTimeMillis()
                true
            }

            KeyEventType.KeyUp -> {
                // A release with no press seen here (OK went down before focus arrived) is no hold.
                val downAt = okDownAt.value
                // Cleared on release so the next press starts timing afresh.
                okDownAt.value = 0L
                // A hold of at least 500 ms opens the menu instead of acting on the tile.
                when {
                    downAt != 0L && System.currentTimeMillis() - downAt >= 500L -> onMenu()
                    // An empty tile asks for a channel; a filled one takes the sound.
                    tile.channel == null -> onPickChannel()
                    else -> state.giveSoundTo(index)
                }
                true
            }

            else -> false
        }

        else -> false
    }
}
