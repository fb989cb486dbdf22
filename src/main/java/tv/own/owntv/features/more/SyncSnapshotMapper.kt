/*
 * Combines companion server state and paired devices into a sync snapshot: listening is true only
 * for the Listening state, and the devices pass through unchanged.
 */
package tv.own.owntv.features.more

import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.sync.local.PairedDevice

internal class SyncSnapshotMapper : suspend (CompanionServerState, List<PairedDevice>) -> SyncSnapshot {
    override suspend fun invoke(host: CompanionServerState, devices: List<PairedDevice>): SyncSnapshot =
        SyncSnapshot(
            listening = host is CompanionServerState.Listening,
            devices = devices,
        )
}
