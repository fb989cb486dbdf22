/*
 * Starts the trailer preview for the hero whose focus index matches the scheduled preview index.
 * It stops the engine, waits 520 ms, then checks the shared states again so that any change in the
 * meantime cancels the start.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import tv.own.owntv.core.home.HeroItem
import tv.own.owntv.player.HeroPreviewEngine

suspend fun heroPreviewStart(
    hero: HeroItem?,
    heroPreviewEngine: HeroPreviewEngine,
    vm: HomeViewModel,
    isPreviewActiveState: State<Boolean>,
    trailerVideoKeyState: MutableState<String?>,
    previewIndexState: MutableState<Int>,
    focusedHeroIndexState: MutableState<Int>,
    lastInteractionMsState: State<Long>,
    uiState: State<HomeUiState>,
) {
    // Stops playback instead when preview is inactive, a trailer key is set, there is no hero, or
    // focus differs from the preview index.
    if (
        !isPreviewActiveState.value ||
        trailerVideoKeyState.value != null ||
        hero == null ||
        previewIndexState.value < 0 ||
        focusedHeroIndexState.value != previewIndexState.value
    ) {
        heroPreviewEngine.stop()
        return
    }
    val scheduledIndex = previewIndexState.value
    val scheduledHero = hero
    // These captured values are compared after the delay.
    val interactionStamp = lastInteractionMsState.value

    // Stopping before the wait keeps earlier playback from running during it.
    heroPreviewEngine.stop()
    delay(520L)

    // Start only if nothing changed while waiting: no new interaction, same focus and same active hero.
    if (
        !isPreviewActiveState.value ||
        interactionStamp != lastInteractionMsState.value ||
        focusedHeroIndexState.value != scheduledIndex ||
        previewIndexState.value != scheduledIndex ||
        scheduledHero != uiState.value.heroItems.getOrNull(uiState.value.activeHeroIndex)
    ) {
        return
    }

    vm.startPreview(scheduledHero)
}
