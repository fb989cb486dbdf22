package tv.own.owntv.core.sports

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Live rebuild state, exposed so the UI can show when a rebuild is running.
 */
public class SportsActivityTracker {
    /**
     * Starts Idle. The flow is public and mutable, so any holder of this tracker can set the
     * state.
     */
    public val rebuild: MutableStateFlow<RebuildState> = MutableStateFlow<RebuildState>(RebuildState.Idle)

    /** Epoch-ms of the most recent completed rebuild, or null if none is known. */
    public val rebuiltAt: MutableStateFlow<Long?> = MutableStateFlow<Long?>(null)
}
