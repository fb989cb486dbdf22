package tv.own.owntv.features.sports

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the move popup: while an entry is carried, UP/DOWN move it
 * within the order instead of moving the focus.
 */
internal class MovePopupKeyHandler(
    private val carried: Boolean,
    private val pos: Int,
    private val orderState: MutableState<List<Int>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events and uncarried entries fall through to normal focus handling.
        if (!carried || e.type != KeyEventType.KeyDown) return false
        val to = when (e.key) {
            Key.DirectionUp -> pos - 1
            Key.DirectionDown -> pos + 1
            else -> return false
        }
        if (to >= 0 && to < orderState.value.size) {
            val next = orderState.value.toMutableList().apply {
                // Removing first shrinks the list, so the insert lands on the neighbour's old
                // slot: [a,b,c] with pos 1 moving up becomes [b,a,c].
                add(to, removeAt(pos))
            }
            // A new list is assigned so the state registers a change.
            orderState.value = next
        }
        // The key is consumed even at the ends of the list.
        return true
    }
}
