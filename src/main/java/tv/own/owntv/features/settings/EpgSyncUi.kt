package tv.own.owntv.features.settings

import tv.own.owntv.core.util.FriendlySyncFailure

/** Where a playlist's guide sync stands, as the guide-sync prompt shows it. */
sealed interface EpgSyncUi {
    data object Hidden : EpgSyncUi
    data class Ask(val sourceName: String) : EpgSyncUi
    /** [count] programmes written so far. */
    data class Syncing(val count: Int) : EpgSyncUi
    data object Done : EpgSyncUi
    data class Failed(val failure: FriendlySyncFailure) : EpgSyncUi
}
