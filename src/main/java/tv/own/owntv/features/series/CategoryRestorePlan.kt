/*
 * Builds the set of item keys to restore for a category, for a given profile id and context key. A
 * folder key reads that folder's manual series snapshot, and every other key reads the saved
 * stable item keys.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.live.LiveKey

class CategoryRestorePlan(
    private val key: LiveKey,
    private val model: SeriesViewModel,
    private val pid: Long,
    private val contextKey: String,
) : suspend () -> Set<String> {
    override suspend fun invoke(): Set<String> =
        if (key is LiveKey.Folder) {
            // Mapping into a HashSet means duplicate snapshot entries produce one key.
            model.seriesDao.snapshotByCategoryManual(
                key.id, pid, contextKey,
                Int.MAX_VALUE,
            ).mapTo(HashSet()) { CustomizeKeys.series(it) }
        } else {
            // Resto de claves: ítems estables guardados para este contexto.
            model.customCategoryDao.stableItemKeys(pid, contextKey).toSet()
        }
}
