/*
 * When hero focus is -1, waits 40 ms and, if it is still -1, clears hero focus, stops the preview
 * engine and resets the preview index.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tv.own.owntv.player.HeroPreviewEngine

suspend fun heroFocusReset(
    vm: HomeViewModel,
    heroPreviewEngine: HeroPreviewEngine,
    focusedHeroIndexState: MutableState<Int>,
    previewIndexState: MutableState<Int>,
) {
    if (focusedHeroIndexState.value != -1) return
    delay(40L)
    // The recheck skips the reset if focus returns to a hero within the 40 ms.
    if (focusedHeroIndexState.value != -1) return
    vm.setHeroFocused(false)
    heroPreviewEngine.stop()
    previewIndexState.value = -1
}
