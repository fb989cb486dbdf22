/*
 * Saves the hide-new-categories default from two Compose states; both are read when invoked, not
 * when constructed, so the latest profile and flag values are written.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import tv.own.owntv.core.settings.SettingsRepository

internal class HideNewCategoriesSaver(
    private val settings: SettingsRepository,
    private val hideNewCatsProfileDelegate: MutableState<Long>,
    private val hideNewCatsDelegate: State<Boolean>,
) {
    /**
     * Suspends for the repository write, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        // Stores the inverse of the current value for the selected profile.
        settings.setHideNewCategoriesDefault(
            hideNewCatsProfileDelegate.value,
            !hideNewCatsDelegate.value,
        )
    }
}
