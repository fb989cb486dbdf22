/*
 * Handles one hero item gaining or losing focus by index. It keeps the focused index and the
 * row-mode flag in step with the view model, and it stops a preview that belongs to a different
 * item.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState
import tv.own.owntv.player.HeroPreviewEngine

internal class HeroIndexFocusHandler(
    private val heroPreviewEngine: HeroPreviewEngine,
    private val vm: HomeViewModel,
    private val onChildFocused: () -> Unit,
    private val previewIndex: MutableState<Int>,
    private val inRows: MutableState<Boolean>,
    private val focusedHeroIndex: MutableState<Int>
) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, hasFocus: Boolean) {
        if (!hasFocus) {
            // The index is cleared only if the item losing focus is still the recorded one, so
            // another item's gain is not undone.
            if (focusedHeroIndex.value == index) focusedHeroIndex.value = -1
            return
        }
        if (previewIndex.value != index) {
            heroPreviewEngine.stop()
            previewIndex.value = -1
        }
        inRows.value = true
        focusedHeroIndex.value = index
        vm.onHeroUserNavigate(index)
        vm.setHeroFocused(true)
        onChildFocused()
    }
}
