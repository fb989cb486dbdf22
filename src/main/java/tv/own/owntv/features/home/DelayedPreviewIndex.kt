/*
 * After focus has stayed on one hero for three seconds, marks that hero as the preview index.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun delayedPreviewIndex(
    focusedHeroIndexState: MutableState<Int>,
    previewIndexState: MutableState<Int>,
) {
    val index = focusedHeroIndexState.value
    // A negative index means no hero is focused, so nothing is scheduled.
    if (index < 0) return
    delay(3000L)
    if (focusedHeroIndexState.value == index) previewIndexState.value = index
}
