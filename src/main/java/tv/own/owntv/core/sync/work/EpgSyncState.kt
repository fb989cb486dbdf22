package tv.own.owntv.core.sync.work

/** Where the background guide import of one EPG source stands. */
sealed interface EpgSyncState {
    /** True while an import is running. */
    val isActive: Boolean get() = this is Syncing

    data object Idle : EpgSyncState

    /** Channels and programmes read so far; [baseProgrammes] is the count of the previous import (0 if none). */
    data class Syncing(val channels: Int, val programmes: Int, val baseProgrammes: Int) : EpgSyncState
}
