package tv.own.owntv.features.profiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.profile.ProfileManager
import tv.own.owntv.core.profile.profileGateRequired as profileManagerGateRequired
import tv.own.owntv.core.profile.shellMayCompose as profileManagerShellMayCompose
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.util.Pin

/**
 * Drives the Profiles screen (create/edit/rename/switch/delete). PIN
 * verification goes through [verifyPin].
 */
class ProfilesViewModel(
    private val profileDao: ProfileDao,
    private val settings: SettingsRepository,
    private val manager: ProfileManager,
) : ViewModel() {

    /**
     * The Room-backed profile roster as an explicit state (Loading → Loaded).
     *
     * Seeded with [ProfileLoadState.Loading]; every list Room emits is
     * mapped to [ProfileLoadState.Loaded] and replaces it.
     */
    val profileState: StateFlow<ProfileLoadState> = profileDao.observeAll()
        .map { ProfileLoadState.Loaded(it) as ProfileLoadState }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            ProfileLoadState.Loading,
        )

    /**
     * Reactive active-profile id from settings. Defaults to -1 until the
     * value has been read.
     */
    val activeProfileId: StateFlow<Long> = settings.activeProfileId
        .stateIn(viewModelScope, SharingStarted.Eagerly, -1L)

    /**
     * Convenience: the list as a plain flow. Empty while [profileState] is
     * [ProfileLoadState.Loading]; Room's real list once resolved.
     */
    val profiles: StateFlow<List<ProfileEntity>> = profileState
        .map { (it as? ProfileLoadState.Loaded)?.profiles ?: emptyList() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun switchTo(profile: ProfileEntity, onSwitched: () -> Unit = {}) {
        viewModelScope.launch {
            manager.switchTo(profile.id)
            // This runs only after the manager finishes switching, on viewModelScope. It is
            // skipped if the ViewModel is cleared first.
            onSwitched()
        }
    }

    /** PIN verification, delegated to [ProfileManager]. */
    fun verifyPin(profile: ProfileEntity, pin: String): Boolean = manager.verifyPin(profile, pin)

    fun create(
        name: String,
        avatarId: Int,
        isKids: Boolean,
        pin: String?,
        defaultName: String,
        picture: File? = null,
        onCreated: (Long) -> Unit = {},
    ) {
        viewModelScope.launch {
            val id = manager.create(name, avatarId, isKids, pin, defaultName)
            // The create flow can carry a profile picture: attach it to the
            // new profile before reporting the id back.
            if (picture != null) setPictureNow(id, picture)
            // This runs only after the picture step finishes, so the caller never sees the id
            // before its avatar is attached. The id is still reported when that step finds no
            // profile.
            onCreated(id)
        }
    }

    /** Set/replace a profile's custom picture from the [source] file. */
    fun setPicture(profileId: Long, source: File) {
        viewModelScope.launch {
            setPictureNow(profileId, source)
        }
    }

    /** Remove a profile's custom picture. */
    fun clearPicture(profileId: Long) {
        viewModelScope.launch {
            // An unknown id does nothing.
            profileDao.getById(profileId)?.let { manager.clearCustomAvatar(it) }
        }
    }

    /** Hand [source] to the manager as the profile's custom avatar (must run in a coroutine). */
    private suspend fun setPictureNow(profileId: Long, source: File) {
        // If the profile no longer exists, the picture is silently dropped.
        val profile = profileDao.getById(profileId) ?: return
        manager.setCustomAvatar(profile, source)
    }

    fun edit(profile: ProfileEntity, name: String, avatarId: Int, isKids: Boolean, pin: String?) {
        viewModelScope.launch {
            // Re-read the stored entity; fall back to the caller's `profile`
            // if it is not found.
            manager.edit(profileDao.getById(profile.id) ?: profile, name, avatarId, isKids, pin)
        }
    }

    fun rename(profile: ProfileEntity, name: String) {
        // A blank or whitespace-only name keeps the current name. All other fields come from the
        // caller's copy, not from a fresh read as in edit.
        viewModelScope.launch { profileDao.update(profile.copy(name = name.ifBlank { profile.name })) }
    }

    /** Set or clear this profile's PIN. Blank => "Remove PIN" (NULL). */
    fun setPin(profile: ProfileEntity, pin: String?) {
        viewModelScope.launch {
            // Null, empty or whitespace-only input stores NULL, so "   " removes the PIN. Any
            // other value is passed through Pin.hash first, and only that result reaches the DAO.
            profileDao.setPin(profile.id, pin?.takeIf { it.isNotBlank() }?.let(Pin::hash))
        }
    }

    fun delete(profile: ProfileEntity) {
        viewModelScope.launch { manager.delete(profile) }
    }
}

/**
 * Whether the root section-shell nav-host may be composed. The profile list is
 * handed to the profile manager's decision only once it is [ProfileLoadState.Loaded];
 * any other state passes no profiles.
 */
internal fun shellMayCompose(
    profileState: ProfileLoadState,
    activeProfileId: Long?,
    authenticatedProfileId: Long?,
    gateRequired: Boolean,
): Boolean = profileManagerShellMayCompose(
    (profileState as? ProfileLoadState.Loaded)?.profiles,
    activeProfileId,
    authenticatedProfileId,
    gateRequired,
)

/** Whether the PIN prompt gate is required for [profiles], as decided by the profile manager. */
internal fun profileGateRequired(profiles: List<ProfileEntity>): Boolean =
    profileManagerGateRequired(profiles)
