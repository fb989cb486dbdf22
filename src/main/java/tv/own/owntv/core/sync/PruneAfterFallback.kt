package tv.own.owntv.core.sync

/**
 * Collects the results of [inCategories] for [categoryIds], querying them in
 * blocks of at most 500 ids and joining the per-block results in order.
 *
 * @param categoryIds the category ids to query
 * @param inCategories query that returns the values for a single block of
 *   category ids
 * @param src source id, passed to [inCategories] for every block
 */
internal suspend fun pruneAfterFallback(
    categoryIds: List<Long>,
    inCategories: suspend (srcId: Long, ids: List<Long>) -> List<String>,
    src: Long,
): List<String> = buildList {
    // A final short block is allowed: 1,201 ids run as 500, 500 and 201, in three calls. An empty
    // list makes no call and returns empty.
    categoryIds.chunked(500).forEach { block ->
        addAll(inCategories(src, block))
    }
}
