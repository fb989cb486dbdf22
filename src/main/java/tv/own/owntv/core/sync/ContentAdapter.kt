package tv.own.owntv.core.sync

/**
 * How the generic sync steps reach one kind of row (channels, movies or series): its key and
 * content hash, and the DAO calls that load, write and prune it.
 */
class ContentAdapter<E>(
    val loadHashes: suspend (sourceId: Long) -> Map<String, StoredRow>,
    val remoteIdOf: (E) -> String,
    /** Hash of the written fields, the row's id and stored hash left out. */
    val hashOf: (E) -> Int,
    val withIdAndHash: (E, Long, Int) -> E,
    val insertAll: suspend (List<E>) -> Unit,
    val updateAll: suspend (List<E>) -> Unit,
    val remoteIdsForSource: suspend (sourceId: Long) -> List<String>,
    val remoteIdsInCategories: suspend (sourceId: Long, categoryIds: List<Long>) -> List<String>,
    val deleteByRemoteIds: suspend (sourceId: Long, remoteIds: List<String>) -> Unit,
    /** Rows per category row id, for kinds listed by category pages. */
    val countsByCategory: (suspend (sourceId: Long) -> Map<Long, Int>)? = null,
    val deleteForCategory: (suspend (categoryId: Long) -> Unit)? = null,
    val remoteIdsForCategory: (suspend (sourceId: Long, categoryId: Long) -> List<String>)? = null,
) {
    /** This adapter over rows typed only as [Any], for steps that carry mixed lists. */
    @Suppress("UNCHECKED_CAST")
    fun erased(): ContentAdapter<Any> = this as ContentAdapter<Any>
}
