package tv.own.owntv.features.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

// flatMapLatest step: maps an incoming profile id to the flow of
// favorite ids for that (profile, type), or an empty list when the id
// is not yet known (negative).
internal class FavoriteIdsFlatMap(
    private val model: HomeViewModel,
    private val type: MediaType,
) {
    suspend operator fun invoke(transformLatest: FlowCollector<List<Long>>, id: Long) {
        // A negative id means the profile is unknown; the empty list avoids a DAO query.
        val innerFlow =
            if (id < 0) flowOf<List<Long>>(emptyList()) else model.favoriteDao.observeFavoriteIds(id, type)
        // emitAll suspends until the inner flow ends; a newer id cancels it.
        transformLatest.emitAll(innerFlow)
    }
}
