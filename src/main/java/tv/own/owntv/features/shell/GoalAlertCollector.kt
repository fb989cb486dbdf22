/*
 * Copies goal alerts into the goal toast state, but only while tuned to live playback.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.features.sports.SportsPlayback

internal suspend fun goalAlertCollector(
    isTunedLive: Boolean,
    sportsPlayback: SportsPlayback,
    goalToast: MutableState<MatchAlert?>,
) {
    // When not live, it returns at once and never subscribes to goals.
    if (!isTunedLive) return
    sportsPlayback.goals().collect(GoalToastCollector(goalToast))
}
