package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.sync.local.LocalSyncManager
import tv.own.owntv.core.sync.local.PairedDevice
import tv.own.owntv.core.util.FriendlySyncFailure

/**
 * Local sync page: hosting on this TV (address and PIN shown), pairing with another device, and
 * syncing or forgetting a paired one.
 */
class LocalSyncViewModel(private val manager: LocalSyncManager) : ViewModel() {
    /** The last job's outcome: rows still waiting for their items after a sync, or why it failed. */
    sealed interface Status {
        data object Idle : Status
        data object Working : Status
        data class Paired(val device: PairedDevice) : Status
        data class Synced(val pending: Int) : Status
        data class Failed(val failure: FriendlySyncFailure) : Status
        /** The host refused the PIN typed for pairing. */
        data object WrongPin : Status
    }

    val host: StateFlow<CompanionServerState> = manager.host
    val devices: StateFlow<List<PairedDevice>> = manager.devices

    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    fun startHost(port: Int) = manager.startHost(port)

    fun stopHost() = manager.stopHost()

    /** Pairs with the device hosting at [address] (host:port) with its [pin]. */
    fun pair(address: String, pin: String) = launch {
        try {
            Status.Paired(manager.pair(address.trim(), pin.trim()))
        } catch (e: LocalSyncManager.Refused) {
            if (e.code == 403) Status.WrongPin else throw e
        }
    }

    fun sync(device: PairedDevice) = launch { Status.Synced(manager.sync(device)) }

    fun forget(device: PairedDevice) = manager.forget(device)

    private fun launch(job: suspend () -> Status) {
        _status.value = Status.Working
        viewModelScope.launch {
            _status.value = try {
                job()
            } catch (e: java.io.IOException) {
                Status.Failed(FriendlySyncFailure.CONNECTION)
            } catch (e: IllegalArgumentException) {
                Status.Failed(FriendlySyncFailure.CONNECTION)
            } catch (e: org.json.JSONException) {
                Status.Failed(FriendlySyncFailure.GENERIC)
            }
        }
    }
}
