/*
 * Clears a shown goal toast after eight seconds and does nothing when none is shown.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tv.own.owntv.core.sports.MatchAlert
import kotlin.time.Duration.Companion.seconds

private val GoalToastTimeout = 8.seconds

internal suspend fun goalToastDismiss(goalToast: MutableState<MatchAlert?>) {
    if (goalToast.value != null) {
        // The value is not checked again after the wait, so whatever is shown then is cleared.
        delay(GoalToastTimeout)
        goalToast.value = null
    }
}
