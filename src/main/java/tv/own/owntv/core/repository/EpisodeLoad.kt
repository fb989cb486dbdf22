package tv.own.owntv.core.repository

/** Outcome of an episode load. */
sealed interface EpisodeLoad {
    /**
     * Only Failed carries data, its reason.
     */
    data object Ready : EpisodeLoad
    data object Empty : EpisodeLoad
    data class Failed(val reason: String) : EpisodeLoad
}
