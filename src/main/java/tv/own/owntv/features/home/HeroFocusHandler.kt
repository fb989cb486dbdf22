/*
 * Reacts to focus on the hero area itself: it stores the focus flag, and when focus is gained it
 * leaves row mode, clears the view model's hero-focused flag and stops any preview.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState
import tv.own.owntv.player.HeroPreviewEngine

internal class HeroFocusHandler(
    private val heroFocused: MutableState<Boolean>,
    private val vm: HomeViewModel,
    private val heroPreviewEngine: HeroPreviewEngine,
    private val onChildFocused: () -> Unit,
    private val inRows: MutableState<Boolean>,
    private val previewIndex: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        heroFocused.value = focused
        if (focused) {
            inRows.value = false
            vm.setHeroFocused(false)
            heroPreviewEngine.stop()
            // After the stop, -1 is set so that no hero index matches the preview.
            previewIndex.value = -1
            onChildFocused()
        }
    }
}
