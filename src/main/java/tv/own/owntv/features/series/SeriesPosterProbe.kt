package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.SeriesEntity

/**
 * Combina la lista de series con un tick y devuelve solo la lista; el tick
 * únicamente fuerza una nueva emisión.
 */
class SeriesPosterProbe : suspend (List<SeriesEntity>, Long) -> List<SeriesEntity> {
    /**
     * The tick is ignored, so every tick emits the same list again.
     */
    override suspend fun invoke(list: List<SeriesEntity>, tick: Long): List<SeriesEntity> = list
}
