package tv.own.owntv.features.series

import kotlinx.coroutines.CoroutineScope

import tv.own.owntv.core.database.entity.SeriesEntity

/**
 * Pide a [MetadataRepository] los posters cacheados de las series del bloque
 * que aún no están en [SeriesViewModel._cachedPosters], y los vuelca ahí.
 *
 * Incremental con recorte: cada bloque nuevo solo pide los IDs que aún no
 * tiene resueltos. Si el map supera 500 entradas se reinicia desde cero y
 * solo conserva los posters recién obtenidos.
 */
class SeriesPosterFetcher(
    private val scope: CoroutineScope,
    private val model: SeriesViewModel,
) : suspend (List<SeriesEntity>) -> Unit {
    override suspend fun invoke(list: List<SeriesEntity>) {
        val missing = list.filter { it.id !in model._cachedPosters.value }
        if (missing.isEmpty()) return
        // A failed lookup counts as no posters, so the map stays unchanged and those IDs are asked
        // for again with the next list.
        val fresh = runCatching { model.metadata.cachedSeriesPosters(missing) }.getOrDefault(emptyMap())
        if (fresh.isNotEmpty()) {
            // Past 500 entries the map restarts with only the fresh posters; for example, 501
            // cached plus 20 fresh leaves 20.
            val base = if (model._cachedPosters.value.size > 500)
                emptyMap() else model._cachedPosters.value
            model._cachedPosters.value = base + fresh
        }
    }
}
