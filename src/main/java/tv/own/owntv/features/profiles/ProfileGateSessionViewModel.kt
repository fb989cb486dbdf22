package tv.own.owntv.features.profiles

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The profile this app session has passed the gate with. It lives as long as the activity's
 * ViewModel store, so the gate asks again after a cold start but not after a configuration change.
 */
class ProfileGateSessionViewModel : ViewModel() {
    private val _authenticatedProfileId = MutableStateFlow<Long?>(null)
    val authenticatedProfileId: StateFlow<Long?> = _authenticatedProfileId.asStateFlow()

    fun authenticate(profileId: Long) {
        _authenticatedProfileId.value = profileId
    }

    /** A profile other than the authenticated one became active (or none is): the gate asks again. */
    fun invalidateIfNotProfile(profileId: Long?) {
        if (profileId != _authenticatedProfileId.value) _authenticatedProfileId.value = null
    }

    /** Deleting the active profile leaves the session. */
    fun invalidateIfDeletingActiveProfile(deletingId: Long, activeProfileId: Long) {
        if (deletingId == activeProfileId) _authenticatedProfileId.value = null
    }
}
