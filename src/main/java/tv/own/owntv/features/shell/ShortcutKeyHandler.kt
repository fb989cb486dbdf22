package tv.own.owntv.features.shell

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.RemoteShortcutPress
import tv.own.owntv.player.PlaybackEngine

/**
 * Key handler that owns:
 *  - Remote shortcuts (user-bound), except the paging and jump actions.
 *    A long binding fires after a 600 ms hold, a short one on release.
 *  - Back (release): forwarded to the back dispatcher when there is one.
 *  - The mini player's remote controls (Play/Pause, ChannelUp/Down)
 *    while the player is in MINI mode.
 */
class ShortcutKeyHandler(
    private val backDispatcher: OnBackPressedDispatcher?,
    private val dockedEngine: PlaybackEngine,
    private val dockedZap: ((Int) -> Unit)?,
    private val remoteShortcutBindings: State<List<RemoteShortcutBinding>>,
    private val remoteShortcutsEnabled: State<Boolean>,
    private val shortcutKeyCode: MutableState<Int>,
    private val shortcutHoldJob: MutableState<Job?>,
    private val shortcutLongFired: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dispatchRemoteShortcut: (RemoteShortcutAction) -> Unit,
    private val playerMode: MutableState<PlayerMode>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        val nativeEvent = e.nativeKeyEvent
        val shortcutKey = nativeEvent.keyCode
        // Paging and jump actions are not handled by this handler.
        val shellBindings = remoteShortcutBindings.value.filter { binding ->
            binding.keyCode == shortcutKey &&
                binding.action != RemoteShortcutAction.PAGE_TOWARD_FIRST &&
                binding.action != RemoteShortcutAction.PAGE_TOWARD_LAST &&
                binding.action != RemoteShortcutAction.JUMP_TO_FIRST &&
                binding.action != RemoteShortcutAction.JUMP_TO_LAST
        }
        if (remoteShortcutsEnabled.value && shellBindings.isNotEmpty()) {
            if (e.type == KeyEventType.KeyDown) {
                // Auto-repeat key downs for the held key skip this block, so the 600 ms timer
                // starts once per press. A different key cancels the previous key's timer and
                // takes over.
                if (shortcutKeyCode.value != shortcutKey) {
                    shortcutHoldJob.value?.cancel()
                    shortcutKeyCode.value = shortcutKey
                    shortcutLongFired.value = false
                    val longBinding = shellBindings.firstOrNull { it.press == RemoteShortcutPress.LONG }
                    if (longBinding != null) {
                        shortcutHoldJob.value = scope.launch {
                            delay(600)
                            // Checks that this key is still the tracked one. A release resets the
                            // tracked code to 0.
                            if (shortcutKeyCode.value == shortcutKey) {
                                shortcutLongFired.value = true
                                dispatchRemoteShortcut(longBinding.action)
                            }
                        }
                    }
                }
                // Key down is consumed even with no long binding, so only this handler sees a
                // bound key.
                return true
            }
            // A release is handled only if its key down was tracked here. Other releases fall
            // through.
            if (e.type == KeyEventType.KeyUp && shortcutKeyCode.value == shortcutKey) {
                shortcutHoldJob.value?.cancel()
                shortcutHoldJob.value = null
                // Per press, a key bound both ways fires the long action after 600 ms or the short
                // action on an earlier release, never both.
                if (!shortcutLongFired.value) {
                    shellBindings.firstOrNull { it.press == RemoteShortcutPress.SHORT }
                        ?.let { dispatchRemoteShortcut(it.action) }
                }
                // 0 means no key is tracked, so the next key down of the same key starts a fresh
                // press.
                shortcutKeyCode.value = 0
                shortcutLongFired.value = false
                return true
            }
        }
        // Back: a non-cancelled release goes to the back dispatcher; the key
        // is consumed only when there is a dispatcher.
        if (e.key == Key.Back) {
            // A canceled release does not trigger back.
            if (e.type == KeyEventType.KeyUp && !nativeEvent.isCanceled)
                backDispatcher?.onBackPressed()
            // When there is a dispatcher, both key down and key up are consumed, so Back reaches
            // no other handler.
            return backDispatcher != null
        }
        // Media and channel keys control the player while it is in MINI mode.
        if (e.type != KeyEventType.KeyDown || playerMode.value != PlayerMode.MINI) return false
        return when (e.key) {
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                dockedEngine.togglePlayPause(); true
            }
            // Channel keys zap by +1 or -1. Without a zap callback they return false and
            // propagate.
            Key.ChannelUp -> dockedZap?.let { it(1); true } ?: false
            Key.ChannelDown -> dockedZap?.let { it(-1); true } ?: false
            else -> false
        }
    }
}
