package tv.own.owntv.features.more

import tv.own.owntv.core.repository.ActiveProfileSources

/** Combine step for the history lists: keeps the active sources; the counts only retrigger it. */
internal class HistorySourcesSelector {
    /**
     * counts is ignored; a count change reruns this step with the same sources.
     */
    suspend fun select(sources: ActiveProfileSources, counts: TypeCounts): ActiveProfileSources {
        return sources
    }
}
