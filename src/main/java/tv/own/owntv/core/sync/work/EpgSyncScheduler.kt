package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.WorkManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Cancels the background guide imports (one unique WorkManager job per EPG source) and holds the
 * state of each, which the worker reports and the EPG sources screen observes.
 */
class EpgSyncScheduler(private val context: Context) {
    private val states = MutableStateFlow<Map<Long, EpgSyncState>>(emptyMap())

    fun observe(sourceId: Long): Flow<EpgSyncState> =
        states.map { it[sourceId] ?: EpgSyncState.Idle }.distinctUntilChanged()

    fun report(sourceId: Long, state: EpgSyncState) {
        states.update { it + (sourceId to state) }
    }

    fun cancelSync(sourceId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(sourceId))
        report(sourceId, EpgSyncState.Idle)
    }

    companion object {
        const val KEY_SOURCE_ID = "epgSourceId"

        fun workName(sourceId: Long): String = "epg-sync-$sourceId"
    }
}
