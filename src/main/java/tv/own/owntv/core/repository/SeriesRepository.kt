package tv.own.owntv.core.repository

import kotlin.coroutines.cancellation.CancellationException
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.parser.XtreamClient

/**
 * Episodes of a series. An Xtream series lists its episodes only in `get_series_info`, so they are
 * fetched when the series is opened and merged into the stored rows; M3U and portal series bring
 * theirs with the catalogue sync.
 */
class SeriesRepository(
    private val seriesDao: SeriesDao,
    private val sourceDao: SourceDao,
    private val xtream: XtreamClient,
) {
    suspend fun loadEpisodes(series: SeriesEntity): EpisodeLoad {
        val source = sourceDao.getById(series.sourceId)
        val remoteId = series.remoteId
        val stored = seriesDao.episodesOnce(series.id)
        if (source?.type != SourceType.XTREAM || remoteId == null) {
            return if (stored.isEmpty()) EpisodeLoad.Empty else EpisodeLoad.Ready
        }
        val fetched = try {
            xtream.seriesEpisodes(source, remoteId).map { e ->
                EpisodeEntity(
                    seriesId = series.id,
                    seasonNumber = e.seasonNumber,
                    episodeNumber = e.episodeNumber,
                    title = e.title,
                    streamUrl = xtream.episodeUrl(source, e),
                    containerExt = e.containerExt,
                    remoteId = e.id,
                    durationSecs = e.durationSecs,
                    plot = e.plot,
                    posterUrl = e.posterUrl,
                    airDate = e.airDate,
                    httpHeaders = series.httpHeaders,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return EpisodeLoad.Failed(episodeLoadFailure(e))
        }
        // An empty answer keeps the stored episodes rather than wiping them.
        if (fetched.isEmpty()) return if (stored.isEmpty()) EpisodeLoad.Empty else EpisodeLoad.Ready
        val plan = planEpisodeMerge(stored, fetched)
        seriesDao.applyEpisodeMerge(plan.inserts, plan.updates, plan.deleteIds)
        return EpisodeLoad.Ready
    }
}

/**
 * Matches fetched episodes to stored ones by remote id: a match keeps its row id (so saved progress
 * stays with it) and is updated when anything changed, the rest is inserted, and stored rows the
 * provider no longer lists are deleted.
 */
internal fun planEpisodeMerge(stored: List<EpisodeEntity>, fetched: List<EpisodeEntity>): EpisodeMergePlan {
    val byRemoteId = stored.filter { it.remoteId != null }.associateBy { it.remoteId }
    val inserts = ArrayList<EpisodeEntity>()
    val updates = ArrayList<EpisodeEntity>()
    val kept = HashSet<Long>()
    for (f in fetched) {
        val old = byRemoteId[f.remoteId]
        if (old == null || !kept.add(old.id)) {
            inserts += f
        } else {
            val merged = f.copy(id = old.id)
            if (merged != old) updates += merged
        }
    }
    return EpisodeMergePlan(inserts, updates, stored.filter { it.id !in kept }.map { it.id })
}

/**
 * Short label for an episode load failure: the HTTP status code, or the exception's
 * class name. Carries no exception message.
 */
internal fun episodeLoadFailure(e: Exception): String = when (e) {
    is HttpClient.HttpStatusException -> "HTTP ${e.code}"
    else -> e.javaClass.simpleName.ifEmpty { e.javaClass.name }
}
