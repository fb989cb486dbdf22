package tv.own.owntv.core.sports

/**
 * Progress of a rebuild.
 */
sealed interface RebuildState {
    data object Idle : RebuildState

    /** [done] of [total] steps. */
    data class Running(
        val done: Int,
        val total: Int,
    ) : RebuildState

    /**
     * Carries no cause and no step count.
     */
    data object Failed : RebuildState
}
