package tv.own.owntv.features.more

import tv.own.owntv.core.repository.ActiveProfileSources

/** Combine step for the favourite lists: keeps the active sources; the other values only retrigger it. */
internal class FavouriteSourcesSelector {
    /**
     * counts and index are ignored; a new value in either reruns this step with the same sources.
     */
    suspend fun select(sources: ActiveProfileSources, counts: TypeCounts, index: Int): ActiveProfileSources {
        return sources
    }
}
