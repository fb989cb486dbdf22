package tv.own.owntv.core.repository

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.FeedDedupe
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StalkerEpgLoader

/**
 * Flat guide URL tokens: split on commas **only** when every token is an absolute
 * `http(s)://` URL; otherwise the trimmed value is returned as a single entry.
 * A null or blank value gives an empty list.
 */
fun splitGuideUrls(raw: String?): List<String> {
    val s = raw?.trim()
    if (s.isNullOrBlank()) return emptyList()
    if (',' !in s) return listOf(s)
    val parts = s.split(',').map { it.trim() }
    if (parts.any { !it.startsWith("http://", ignoreCase = true) && !it.startsWith("https://", ignoreCase = true) }) {
        return listOf(s)
    }
    // Duplicates are dropped and the first order is kept.
    return parts.distinct()
}

/**
 * Guide data: imports XMLTV feeds into the EPG tables, one store id per guide feed
 * ([tv.own.owntv.core.epg.EpgSource.id]).
 */
class EpgRepository(
    val context: Context,
    val http: HttpClient,
    val epgDao: EpgDao,
    val db: OwnTVDatabase,
    private val stalkerEpgLoader: StalkerEpgLoader,
    private val settings: SettingsRepository,
) {
    /** The guide feeds a provider source offers: Xtream `xmltv.php`, the playlist's `url-tvg`, or its portal. */
    fun guideUrls(source: SourceEntity): List<String> {
        val own = splitGuideUrls(source.epgUrl)
        if (own.isNotEmpty()) return own
        return when (source.type) {
            SourceType.XTREAM -> listOf(
                source.url.trimEnd('/') + "/xmltv.php?username=" + Uri.encode(source.username.orEmpty()) +
                    "&password=" + Uri.encode(source.password.orEmpty()),
            )
            SourceType.STALKER -> if (source.importPortalEpg) listOf(STALKER_SCHEME + source.id) else emptyList()
            else -> emptyList()
        }
    }

    /** How far ahead the guide is kept: the days to keep that the user chose. */
    internal suspend fun guideAheadMs(): Long = settings.guideDaysToKeep.first() * 86_400_000L

    /** Guide ids whose past programmes are kept for catch-up. */
    internal suspend fun catchupGuideIds(): Set<String>? = db.channelDao().catchupGuideIds().toSet()

    /**
     * Downloads the XMLTV feed at [url] (plain or gzip) and stores its channels and programmes
     * under [sourceId], then drops what is past the retention windows. [onProgress] gets the channels
     * with programmes and the programmes read so far. Returns the programmes written.
     */
    suspend fun refreshUrl(
        sourceId: Long,
        url: String,
        userAgent: String?,
        onProgress: (channels: Int, processed: Int) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        stalkerSourceIdOf(url)?.let { return@withContext refreshFromPortal(sourceId, it, onProgress) }
        val now = System.currentTimeMillis()
        val pastCutoff = now - PAST_KEEP_MS
        val to = now + guideAheadMs()
        val channels = LinkedHashMap<String, EpgChannelEntity>()
        val buffer = ArrayList<EpgProgrammeEntity>()
        val written = Ref.IntRef()
        val writeMs = Ref.LongRef()
        val fresh = epgDao.countForSources(listOf(sourceId)) == 0
        val parsed = Ref.BooleanRef()
        val withProgrammes = HashSet<String>()
        val tracker = ProgrammeHashTracker(epgDao, sourceId, fresh, MAX_TRACKED)
        EpgFeedWriter(
            File(context.cacheDir, epgCacheName(sourceId)), buffer, written, channels, this@EpgRepository, writeMs,
            sourceId, parsed, url, userAgent.orEmpty(), null, { pastCutoff }, to, FeedDedupe(), withProgrammes,
            tracker, Ref.IntRef(), Ref.IntRef(), Ref.IntRef(),
            Ref.IntRef(), CHUNK_SIZE, onProgress,
        ) { ms, id, batch -> storeProgrammes(this@EpgRepository, ms, id, batch) }.write()
        // A feed read to its end replaces the source's guide: programmes it no longer lists, and
        // channels it no longer carries, go.
        if (parsed.element && !fresh) {
            tracker.staleTrackedIds().chunked(CHUNK_SIZE).forEach { epgDao.deleteProgrammesByIds(it) }
            val dropped = epgDao.epgChannelIdsForSource(sourceId).filter { it !in withProgrammes }
            dropped.chunked(CHUNK_SIZE).forEach { epgDao.deleteProgrammesForChannels(sourceId, it) }
            dropped.filter { it !in channels }.chunked(CHUNK_SIZE).forEach { epgDao.deleteChannelsByEpgIds(sourceId, it) }
        }
        // The source's guide is kept to the days the user chose.
        epgDao.pruneOutsideWindow(sourceId, pastCutoff, to)
        prune(System.currentTimeMillis())
        written.element
    }

    /** Imports a Stalker portal's own guide (source [portalId]) under [sourceId], in chunks. */
    private suspend fun refreshFromPortal(sourceId: Long, portalId: Long, onProgress: (Int, Int) -> Unit): Int {
        val portal = db.sourceDao().getById(portalId) ?: throw IOException("No portal source $portalId")
        val guide = stalkerEpgLoader.load(portal, (guideAheadMs() / 3_600_000L).toInt())
        val now = System.currentTimeMillis()
        val rows = guide.rows.filter { it.stopMs > now - PAST_KEEP_MS && it.startMs < now + guideAheadMs() }
        var written = 0
        val channels = HashSet<String>()
        rows.chunked(CHUNK_SIZE).forEach { batch ->
            upsertPortalBatch(batch, sourceId, guide.guideKeys)
            written += batch.size
            batch.mapTo(channels) { it.epgChannelId }
            onProgress(channels.size, written)
        }
        prune(now)
        return written
    }

    /** Copies every byte read from [input] to [out]. */
    class TeeInputStream(input: InputStream, private val out: OutputStream) : FilterInputStream(input) {
        override fun read(): Int = super.read().also { if (it >= 0) out.write(it) }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) out.write(b, off, it) }
    }

    companion object {
        private const val STALKER_SCHEME = "stalker://"
        private const val PAST_KEEP_MS = 7L * 86_400_000L
        private const val CHUNK_SIZE = 500
        private const val MAX_TRACKED = 200_000

        /** The portal source id of a guide URL that stands for a Stalker portal's EPG, else null. */
        fun stalkerSourceIdOf(url: String): Long? =
            if (url.startsWith(STALKER_SCHEME)) url.removePrefix(STALKER_SCHEME).toLongOrNull() else null
    }
}

/** The cache file a guide feed's last download is kept in. */
internal fun epgCacheName(storeId: Long): String = "epg_$storeId.xml"

/** The guide feed id of an [epgCacheName] file, else null. */
internal fun epgCacheStoreId(fileName: String): Long? =
    fileName.removePrefix("epg_").removeSuffix(".xml").takeIf { fileName.startsWith("epg_") && fileName.endsWith(".xml") }?.toLongOrNull()

/** True for a non-empty guide cache file written less than [maxAgeMs] before [nowMs]. */
internal fun isUsableEpgCache(fileName: String, length: Long, lastModified: Long, nowMs: Long, maxAgeMs: Long): Boolean =
    epgCacheStoreId(fileName) != null && length > 0 && nowMs - lastModified < maxAgeMs

/** Writes one batch and adds its time to [writeMs]. */
internal suspend fun storeProgrammes(
    repository: EpgRepository,
    writeMs: Ref.LongRef,
    storeId: Long,
    batch: List<EpgProgrammeEntity>,
) {
    val start = SystemClock.elapsedRealtime()
    EpgProgrammeStore(repository, batch).store()
    writeMs.element += SystemClock.elapsedRealtime() - start
}
