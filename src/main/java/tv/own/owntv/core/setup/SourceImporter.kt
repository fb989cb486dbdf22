package tv.own.owntv.core.setup

import tv.own.owntv.core.util.FriendlySyncFailure

/**
 * Adds a source from the setup form or panel login and imports its catalogue. The import itself
 * runs through the sync layer; this class holds what the setup screens observe of it.
 */
class SourceImporter {
    /** Where an import stands, as the setup screens show it. */
    sealed interface ImportState {
        data object Idle : ImportState
        data object Running : ImportState
        /** The source was saved and its first sync finished; [sourceId] is its row. */
        data class Success(val sourceId: Long) : ImportState
        data class Failed(val failure: SetupFailure) : ImportState
    }

    /** Why an import failed: the kind of sync failure, and the raw message it was read from. */
    data class SetupFailure(val kind: FriendlySyncFailure, val rawMessage: String?)
}
