/*
 * Sends match alerts from a flow into Compose state that holds the current goal toast.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.MatchAlert

internal class GoalToastCollector(
    private val goalToast: androidx.compose.runtime.MutableState<MatchAlert?>,
) : kotlinx.coroutines.flow.FlowCollector<MatchAlert> {
    override suspend fun emit(value: MatchAlert) {
        // Each alert replaces the stored one, so nothing is queued and only the newest alert is
        // kept.
        goalToast.value = value
    }
}
