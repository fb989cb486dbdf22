/*
 * Paging filter that keeps a movie only if it passes three checks: the item is not hidden, its
 * category is not hidden, and the moved-item rule allows it.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.live.LiveKey

internal class MovieVisibilityFilter(
    private val cust: SectionCustomizations,
    private val cs: MovieViewModel.CustState,
    private val movedFrom: Map<String, String>,
    private val args: MovieViewModel.Args,
    private val model: MovieViewModel,
) : suspend (MovieEntity) -> Boolean {
    override suspend fun invoke(m: MovieEntity): Boolean {
        // A moved item is left out when viewing the folder it was moved out of.
        val movedHere =
            movedFrom[CustomizeKeys.movie(m)]?.let { from ->
                when (val key = args.key) {
                    is LiveKey.Folder -> from == model.folderContextKeys.value[key.id]
                    else -> false
                }.not()
            } ?: true
        // A null categoryId never counts as a hidden category, so such movies are dropped only by
        // the item or move checks.
        val keep =
            !cust.hiddenItems.containsKey(CustomizeKeys.movie(m)) &&
                (m.categoryId == null || m.categoryId !in cs.hiddenCats) &&
                movedHere
        return keep
    }
}
