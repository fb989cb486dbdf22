package tv.own.owntv.core.sync

import kotlinx.coroutines.flow.MutableStateFlow

/** The trending list build running in the background, exposed so the shell's sync stack can show it. */
class TrendingActivityTracker {
    /** One running build: the source it matches against and the titles matched so far. */
    data class ActiveBuild(val sourceId: Long, val matched: Int = 0, val total: Int = 0)

    /** Null when no build runs. */
    val build: MutableStateFlow<ActiveBuild?> = MutableStateFlow(null)
}
