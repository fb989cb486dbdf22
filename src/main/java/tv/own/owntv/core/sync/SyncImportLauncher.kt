package tv.own.owntv.core.sync

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.stalker.StalkerCredentials

/**
 * Launch the movie/series imports into [this] scope, each in its own
 * coroutine. A failure in one is logged and recorded in
 * [SyncStatsCollector.phaseErrors] instead of being propagated;
 * CancellationException is re-thrown so a real cancel still cooperates.
 * The elapsed time of each phase is recorded in
 * [SyncStatsCollector.phaseTiming] in the finally block.
 */
internal class SyncImportLauncher(
    private val types: SyncContentTypes,
    private val syncer: StalkerSyncer,
    private val stats: SyncStatsCollector,
    private val entity: SourceEntity,
    private val progress: SyncCounters,
    private val creds: StalkerCredentials,
    private val titleGate: AdaptivePortalLimiter,
) {
    /**
     * Returns as soon as both coroutines are started; the enclosing scope is what waits for them.
     * Both share [titleGate], so movies and series compete for the same permits.
     */
    fun CoroutineScope.launchImports() {
        if (types.movies) {
            launch {
                val phase = "movies"
                val t0 = System.currentTimeMillis()
                try {
                    syncer.syncMovies(entity, progress, stats, creds, titleGate)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    Log.w("SyncManager", "$phase import failed — keeping the rest of the import", e)
                    // A null message is stored as "unknown" so the phase still shows up as failed.
                    stats.phaseErrors[phase] = e.message ?: "unknown"
                } finally {
                    // Also runs on cancel, so a cancelled phase still gets a timing entry.
                    stats.phaseTiming[phase] = System.currentTimeMillis() - t0
                }
            }
        }
        if (types.series) {
            launch {
                val phase = "series"
                val t0 = System.currentTimeMillis()
                try {
                    syncer.syncSeries(entity, progress, stats, creds, titleGate)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    Log.w("SyncManager", "$phase import failed — keeping the rest of the import", e)
                    stats.phaseErrors[phase] = e.message ?: "unknown"
                } finally {
                    stats.phaseTiming[phase] = System.currentTimeMillis() - t0
                }
            }
        }
    }
}
