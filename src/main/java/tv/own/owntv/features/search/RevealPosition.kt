package tv.own.owntv.features.search

import androidx.paging.PagingSource

/** How many rows [positionOf] requests per `load`. */
private const val REVEAL_PAGE = 1_000

/**
 * The index of the item whose [idOf] is [id] in [source]'s list, or `null` when it is not found
 * within [maxRows] or a load does not return a page.
 *
 * The walk is driven by explicit [PagingSource.LoadParams.Append] seeks at the running offset
 * rather than by `nextKey` chaining.
 */
internal suspend fun <T : Any> positionOf(
    source: PagingSource<Int, T>,
    id: Long,
    idOf: (T) -> Long,
    maxRows: Int = 60_000,
): Int? {
    var offset = 0
    while (offset < maxRows) {
        val result =
            source.load(
                PagingSource.LoadParams.Append(
                    key = offset,
                    loadSize = REVEAL_PAGE,
                    placeholdersEnabled = false,
                ),
            )
        // An error or invalid result ends the walk with null, and nothing is retried.
        val page = result as? PagingSource.LoadResult.Page ?: return null
        // The index is absolute: a hit at 5 on the third full page gives 2,000 + 5 = 2,005.
        page.data.indexOfFirst { idOf(it) == id }.let { hit -> if (hit >= 0) return offset + hit }
        // Stop when the list is exhausted: an empty page or no further page.
        if (page.data.isEmpty() || page.nextKey == null) return null
        // Advances by the rows actually returned, so a short page skips nothing.
        offset += page.data.size
    }
    return null
}
