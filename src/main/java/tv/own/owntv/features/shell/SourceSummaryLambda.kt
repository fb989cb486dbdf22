/*
 * Returns the name of the source whose id matches defaultId, falling back to the first source, or
 * null when the list is empty.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.database.entity.SourceEntity

// sources.firstOrNull { it.id == defaultId } ?: sources.first()
internal class SourceSummaryLambda : suspend (List<SourceEntity>, Long) -> String? {
    override suspend fun invoke(sources: List<SourceEntity>, defaultId: Long): String? {
        if (sources.isEmpty()) return null
        val pick = sources.firstOrNull { it.id == defaultId } ?: sources.first()
        return pick.name
    }
}
