/*
 * Builds the set of item keys to restore for a category: a folder key reads that folder's movies
 * from the movie DAO, and any other key reads the stored keys from the custom-category DAO.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.live.LiveKey

class MovieViewModelCategoryRestorePlan(
    private val key: LiveKey,
    private val model: MovieViewModel,
    private val pid: Long,
    private val contextKey: String,
) {
    suspend operator fun invoke(): Set<String> {
        return if (key is LiveKey.Folder) {
            // Each movie row becomes a key through CustomizeKeys.movie and goes into a HashSet, so
            // repeated keys appear once.
            model.movieDao.snapshotByCategoryManual(
                key.id,
                pid,
                contextKey,
                Int.MAX_VALUE
            ).mapTo(HashSet()) { CustomizeKeys.movie(it) }
        } else {
            model.customCategoryDao.stableItemKeys(pid, contextKey).toSet()
        }
    }
}
